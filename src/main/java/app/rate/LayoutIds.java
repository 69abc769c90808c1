package app.rate;

import jp.gartenia.android.voicerecorderpro.R;

/**
 * The layout resource ids that RateHelper's dialogs use.
 */
public final class LayoutIds {
    public static final int hdm_apps = R.layout.hdm_apps;
    public static final int rate = R.layout.rate;
    public static final int rate_form = R.layout.rate_form;
}
