/*
 * Provides a ProgressBar whose indeterminate drawable is a CircularProgressDrawable, coloured from
 * the view's styled attributes. Every constructor ends in the three-argument one, which calls
 * initDrawable().
 */
package com.galsaza.utils.CircularProgressBar.developer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.renronor.AttrIds;
import com.galsaza.app.WAApplication;
import com.zoundindustries.marshallvoice.R;

import config.ThemeColors;

public class SimpleProgressBar extends ProgressBar {
    public SimpleProgressBar(Context context) {
        this(context, null);
    }

    public SimpleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawable(context, attrs, defStyle);
    }

    private void initDrawable(Context context, AttributeSet attrs, int defStyle) {
        // Execution continues past this block, so in edit mode the drawable set at the end
        // replaces this one.
        if (isInEditMode()) {
            setIndeterminateDrawable(new CircularProgressDrawable.Builder().build());
        }

        Resources res = getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.progressBarAttrs, defStyle, 0);

        int color = a.getColor(0, res.getColor(R.color.blue));
        // This read replaces the one above. The result is the attribute at index 0 if it is set,
        // otherwise ThemeColors.progressColor.
        color = a.getColor(0, ThemeColors.progressColor);
        a.recycle();
        // A speed of 0.5 doubles each sweep to 1200 ms. Sweeps of 0 to 360 grow the arc to a full
        // circle and shrink it to nothing, with no phase offset added.
        int strokeWidth = (int)dpToPxValue(7);
        float speed = 0.5f;
        float sweepOffset = 0f;
        int minSweep = 0;
        int maxSweep = 360;

        setIndeterminateDrawable(new CircularProgressDrawable.Builder().setColor(color)
                .setSpeed(speed)
                .setSweepOffset(sweepOffset)
                .setMinSweep(minSweep)
                .setStrokeWidth(strokeWidth)
                .setMaxSweep(maxSweep).build());
    }

    private double dpToPxValue(double dpValue) {
        // Adding 0.5 makes the int cast round to the nearest pixel. Example: 7 dp at density 3
        // gives 21.5, which casts to 21.
        return (dpValue * WAApplication.instance.getResources().getDisplayMetrics().density) + 0.5;
    }

}
