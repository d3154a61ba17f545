package com.galsaza.model.d;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * source的状态信息，带等待处理标记，可被多个线程访问
 */
public class SourceState {
    private int mode = -1;
    ReentrantLock lock = new ReentrantLock();
    private AtomicInteger pendingFlag = new AtomicInteger(0);   //是否有正在处理的
    private int lastId = -1;
    /**
     * defaultValue() runs from the field initializer, so an override runs before subclass fields
     * are set.
     */
    private int value = defaultValue();
    private boolean hasValue = false;
    private boolean lockedFlag = false;

    public SourceState() {
    }

    /**
     * The source id, as SourceUtils.sourceNameToId gives it: -1 Wi-Fi, 1 line-in, 2 Bluetooth, 5 RCA ...
     */
    public int getSourceId() {
        return value;
    }

    /**
     * The id a source name that SourceUtils doesn't list stands for: Wi-Fi.
     */
    public int getCurrentSourceId() {
        return lastId;
    }

    public int getSourceType() {
        return getSourceId();
    }

    public int getPlayType() {
        return getSourceId();
    }

    public int defaultValue() {
        return -1;
    }

    /**
     * In this mode volume keys move each slave by one step from its own level.
     */
    public boolean isGroupVolumeMode() {
        return mode == 2;
    }

    public boolean isSlaveOpenMode() {
        return isGroupVolumeMode();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 设置一个source/json的状态， 并置上等待处理的flag
     */
    public synchronized void setValueAndMark(int state) {
        this.pendingFlag.set(1);
        this.value = state;
    }

    /**
     * The source chosen on this phone: kept over the next report of the device.
     */
    public void setSourceIdByLocal(int state) {
        setValueAndMark(state);
    }

    /**
     * The first call after setValueAndMark only clears the mark, so the marked value survives one
     * later update.
     */
    public synchronized void setSourceId(int state) {

        if(this.pendingFlag.get() == 1) {
            this.pendingFlag.set(0);
        } else {
            this.value = state;
        }
    }

    /**
     * Guarded by lock, not the monitor; if the lock isn't got within 100 ms or the wait is
     * interrupted, the flag stays unchanged.
     */
    public void setPlaying(boolean flag) {
        boolean acquired = true;
        try {
            acquired = lock.tryLock(100, TimeUnit.MILLISECONDS);
        } catch(InterruptedException e) {
            e.printStackTrace();
            acquired = false;
        }

        if(!acquired) {
            return;
        }

        try {
            this.lockedFlag = flag;
        } finally {
            if(acquired) {
                lock.unlock();
            }
        }
    }
}
