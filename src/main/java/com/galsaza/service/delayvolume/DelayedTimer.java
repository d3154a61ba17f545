package com.galsaza.service.delayvolume;

import java.io.Serializable;

/**
 * Holds off values reported by the device for a while after a local change, so a stale report
 * cannot undo what the user just did. updateStartTime marks the local change; isValidate tells
 * whether a reported value may be taken again.
 */
public class DelayedTimer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long delayMillis;
    private volatile long startTime = 0;
    private volatile boolean refreshing = false;

    public DelayedTimer(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Starts the hold-off window now.
     */
    public void updateStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Ends the hold-off window and the refreshing mark, as when the timer was new.
     */
    public void resetDelayedTimer() {
        startTime = 0;
        refreshing = false;
    }

    /**
     * Marks a local change in progress (e.g. a slider held by the user); while marked, reported
     * values are never valid.
     */
    public void setRefreshTime(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * True when no local change is in progress and the window has passed since updateStartTime.
     */
    public boolean isValidate() {
        return !refreshing && System.currentTimeMillis() - startTime >= delayMillis;
    }
}
