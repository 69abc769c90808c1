package app.rate;

import jp.gartenia.android.voicerecorderpro.R;

/**
 * The colour resource ids that RateHelper sets on the dialog texts.
 */
public final class ColorIds {
    public static final int my_rate_color36 = R.color.my_rate_color36;
    public static final int my_rate_color37 = R.color.my_rate_color37;
}
