package com.views.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside the circle of its shorter side, that can turn like a record while
 * music plays.
 */
public class CircleImageView extends ImageView {

    private final Path clipPath = new Path();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Milliseconds between two frames of the rotation; each frame turns one degree. */
    private int smoothness = 20;

    private float angle = 0;

    private boolean rotating = false;

    private final Runnable rotateStep = new Runnable() {
        @Override
        public void run() {
            angle = (angle + 1) % 360;
            invalidate();
            handler.postDelayed(this, smoothness);
        }
    };

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the milliseconds between two frames of the rotation (one degree each).
     */
    public void setSmoothness(int smoothness) {
        this.smoothness = Math.max(1, smoothness);
    }

    /** Starts turning, or goes on from the angle a pause left. */
    public void roatateStart() {
        if (rotating) {
            return;
        }
        rotating = true;
        handler.postDelayed(rotateStep, smoothness);
    }

    /** Stops turning and keeps the current angle. */
    public void roatatePause() {
        rotating = false;
        handler.removeCallbacks(rotateStep);
    }

    /** Stops turning and goes back upright. */
    public void roatateCancel() {
        roatatePause();
        resetRoatate();
    }

    /** Goes back upright; a running rotation goes on from there. */
    public void resetRoatate() {
        angle = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        roatatePause();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        clipPath.reset();
        clipPath.addCircle(cx, cy, Math.min(cx, cy), Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.rotate(angle, cx, cy);
        super.onDraw(canvas);
        canvas.restore();
    }
}
