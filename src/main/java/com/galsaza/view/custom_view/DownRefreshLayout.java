package com.galsaza.view.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A RefreshLayout that starts a refresh when its content, scrolled to the top, is pulled down.
 */
public class DownRefreshLayout extends RefreshLayout {

    private final int touchSlop;
    private OnRefreshListener refreshListener;
    private float downY;

    public DownRefreshLayout(Context context) {
        this(context, null);
    }

    public DownRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Takes the gesture over once it moves down by more than the touch slop while the content
     * cannot scroll further up and no refresh runs.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isRefreshing() && ev.getY() - downY > touchSlop && !contentCanScrollUp()) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP && !isRefreshing() && ev.getY() - downY > touchSlop) {
            setRefreshing(true);
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
        }
        return true;
    }

    private boolean contentCanScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when a pull starts a refresh; the owner calls setRefreshing(false) when it is done.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }
}
