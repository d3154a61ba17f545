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

    public int getValue() {
        return value;
    }

    public int defaultValue() {
        return -1;
    }

    public boolean isModeTwo() {
        return mode == 2;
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
     * The first call after setValueAndMark only clears the mark, so the marked value survives one
     * later update.
     */
    public synchronized void setValueIfUnmarked(int state) {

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
    public void setLockedFlag(boolean flag) {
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
