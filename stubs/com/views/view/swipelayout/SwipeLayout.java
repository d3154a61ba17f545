// Stand-in of a swipe-row layout library, written from its callers.
package com.views.view.swipelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row that can be swiped open sideways: the last child is the surface, the child before it the
 * bottom view lying under the surface's right end. A swipe to the left moves the surface by up to
 * the bottom view's width; on release it snaps open or shut, whichever is nearer.
 */
public class SwipeLayout extends FrameLayout {

    private final int touchSlop;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean swiping = false;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    /** How far the surface may move: the bottom view's width, or 0 without one. */
    private int getDragDistance() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 2).getWidth() : 0;
    }

    public void open() {
        setOffset(-getDragDistance());
    }

    public void close() {
        setOffset(0);
    }

    public boolean isOpen() {
        View surface = getSurfaceView();
        return surface != null && surface.getTranslationX() != 0;
    }

    private void setOffset(float offset) {
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(Math.max(-getDragDistance(), Math.min(0, offset)));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                View surface = getSurfaceView();
                startOffset = surface == null ? 0 : surface.getTranslationX();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!swiping && getDragDistance() > 0 && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return getDragDistance() > 0;
            case MotionEvent.ACTION_MOVE:
                onInterceptTouchEvent(ev);
                if (swiping) {
                    setOffset(startOffset + ev.getX() - downX);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    View surface = getSurfaceView();
                    if (surface != null && -surface.getTranslationX() > getDragDistance() / 2f) {
                        open();
                    } else {
                        close();
                    }
                }
                swiping = false;
                return true;
            default:
                return true;
        }
    }
}
