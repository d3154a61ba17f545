package com.renronor;

import com.zoundindustries.marshallvoice.R;

/**
 * Styled-attribute sets of the custom views, in ascending id order; the views read them by index.
 */
public final class AttrIds {

    /** 0: colour of the spinner. */
    public static final int[] progressBarAttrs = {R.attr.spbColor};

    /** 0: line colour, 1: line count, 2: refresh interval in ms, 3: line width. */
    public static final int[] voiceAnimViewAttrs = {
            R.attr.voiceLineColor, R.attr.voiceLineCount, R.attr.voiceRefreshInterval, R.attr.voiceStrokeWidth};
}
