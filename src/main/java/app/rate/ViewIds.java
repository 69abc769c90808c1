package app.rate;

import jp.gartenia.android.voicerecorderpro.R;

/**
 * The view ids that RateHelper looks up in its dialog layouts.
 */
public final class ViewIds {
    public static final int cancel_text = R.id.cancel_text;
    public static final int close = R.id.close;
    public static final int edit_text = R.id.edit_text;
    public static final int ratingBar = R.id.ratingBar;
    public static final int ripple1 = R.id.ripple1;
    public static final int text_sub = R.id.text_sub;
    public static final int title = R.id.title;
}
