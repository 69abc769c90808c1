package app.rate;

import jp.gartenia.android.voicerecorderpro.R;

/**
 * The string resource ids that RateHelper reads.
 */
public final class StringIds {
    public static final int my_rate_te88 = R.string.my_rate_te88;
    public static final int review100 = R.string.review100;
    public static final int review101 = R.string.review101;
    public static final int review103 = R.string.review103;
}
