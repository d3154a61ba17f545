package com.galsaza.view.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

/**
 * A layout holding one SeekBar from 0 to 120, padded so that the level labels drawn above its
 * ends stay inside the layout.
 */
public class SeekBarRelativeLayout extends RelativeLayout {

    /**
     * The bar's range; ProductLightFragment maps light levels 35..80 onto it.
     */
    public static final int MAX_PROGRESS = 120;

    private SeekBar seekBar;

    public SeekBarRelativeLayout(Context context) {
        super(context);
    }

    public SeekBarRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the bar once; later calls keep the bar that is there.
     */
    public void initSeekBar() {
        if (seekBar != null) {
            return;
        }
        seekBar = new SeekBar(getContext());
        seekBar.setMax(MAX_PROGRESS);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_VERTICAL);
        addView(seekBar, params);
    }

    /**
     * Takes the widths of the three labels and pads the bar by half the widest one on each side.
     */
    public void setTestWid(int width1, int width2, int width3) {
        initSeekBar();
        int half = Math.max(width1, Math.max(width2, width3)) / 2;
        seekBar.setPadding(half, seekBar.getPaddingTop(), half, seekBar.getPaddingBottom());
    }

    public void setProgress(int progress) {
        initSeekBar();
        seekBar.setProgress(progress);
    }

    public int getProgress() {
        return seekBar == null ? 0 : seekBar.getProgress();
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        initSeekBar();
        seekBar.setOnSeekBarChangeListener(listener);
    }
}
