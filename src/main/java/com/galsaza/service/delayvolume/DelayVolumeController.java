package com.galsaza.service.delayvolume;

import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class for forcing delay of progress updates for a SeekBar. A delay happens after a quick merge
 * of values.
 */
public class DelayVolumeController implements SeekBar.OnSeekBarChangeListener {

    private static final long DEBOUNCE_TIME_MILLISECONDS = 150;
    /**
     * Smaller steps are skipped by applyVolume, e.g. 40 to 41 is ignored and 40 to 42 is applied.
     */
    private static final int MIN_DELTA_TO_APPLY_CHANGE = 2;

    private Timer timer;

    private int appliedVolume = 0;
    private int progress = 0;

    private int maxVolume = 100;
    private int minVolume = 0;

    ExecutorService executor = Executors.newCachedThreadPool();

    DelayVolumeListener listener;

    // Where the user started dragging the slider
    private int startProgress = 0;
    // Where the slider user dragged the slider to
    private int trackedProgress = 0;

    // Whether the user is currently dragging the slider.
    private boolean tracking = false;

    private boolean userChanged = false;

    private boolean jumpBlocked = false;
    TimerTask timerTask;

    /**
     * Reads appliedVolume when it runs, so it delivers the latest value rather than the one that
     * scheduled it.
     */
    Runnable applyTask = new Runnable() {

        @Override
        public void run() {
            int volume = getVolume();
            if (listener != null) {
                listener.onVolumeApplied(volume);
            }
        }
    };

    long lastChangeTime = 0;

    public DelayVolumeController(DelayVolumeListener listener) {
        this.listener = listener;
    }

    private synchronized void applyVolume(int volume) {
        if (appliedVolume == volume)
            return;
        if (Math.abs(appliedVolume - volume) < MIN_DELTA_TO_APPLY_CHANGE) {
            return;
        }
        appliedVolume = volume;

        executor.execute(applyTask);
    }


    /**
     * After 50 ms, sets appliedVolume with no minimum-delta check, so the release position is
     * delivered even when it is within 1 of the last applied value.
     */
    private synchronized void applyVolumeDelayed(final int volume) {
        Thread t = new Thread() {
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                appliedVolume = volume;

                executor.execute(applyTask);
            }
        };
        t.start();
    }


    ;

    /**
     * Get the last applied volume.
     *
     * @return Integer representing the last applied volume.
     */
    public int getVolume() {
        return appliedVolume;
    }



    /**
     * Start timer for volume value merge delayer;
     */
    public void startTimer() {
        // timer must already exist; onStartTrackingTouch creates it. Every 100 ms the latest
        // progress is pushed through applyVolume.
        timerTask = new VolumeApplyTask();
        timer.scheduleAtFixedRate(timerTask, 0, 100);
    }

    // Makes sure that timer is cancelled.
    protected void finalize() throws Throwable {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
        }

        super.finalize();
    }

    class VolumeApplyTask extends TimerTask {

        public void run() {
            applyVolume(progress);
        }
    }

    ;

    @Override
    public void onProgressChanged(SeekBar seekBar, int new_progress,
                                  boolean fromUser) {
        if (fromUser) {
            long currentTimeMillis = System.currentTimeMillis();
            // Events within 150 ms of the last accepted one are dropped. lastChangeTime is reset
            // to 0 at drag start, so the first event of a drag is always accepted.
            if (currentTimeMillis - lastChangeTime > DEBOUNCE_TIME_MILLISECONDS){
                lastChangeTime = currentTimeMillis;
                trackedProgress = seekBar.getProgress();
                // Block a large jump on the first change of a drag
                if (tracking && !userChanged && Math.abs(trackedProgress-startProgress)> 20) {
                    // Example: a drag starting at 30 whose first accepted value is 55 (delta 25)
                    // snaps back to 30. jumpBlocked then pins the slider to 30 for the rest of the
                    // drag.
                    seekBar.setProgress(startProgress);
                    jumpBlocked = true;
                    userChanged = true;
                }else {
                    userChanged = true;
                    if (jumpBlocked)
                        seekBar.setProgress(startProgress);
                    progress = seekBar.getProgress();
                    if (listener != null) {
                        listener.onValueChanged();
                    }
                }

            }

        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // If the user starts tracking, we care about the position.
        startProgress = seekBar.getProgress();
        tracking = true;
        lastChangeTime = 0;
        if (listener != null)
            listener.onTrackingStarted();
        //Timer for merging of values for changes;
        if (timer != null) {
            // Cancels any timer left from an earlier drag, so only one runs.
            timer.cancel();
            timer = null;
        }
        if (timer == null) {
            timer = new Timer();
            startTimer();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (timer != null){
            timer.cancel();
            timer = null;
        }
        tracking = false;
        userChanged = false;
        // A blocked drag ends without applying a volume.
        if (jumpBlocked){
            seekBar.setProgress(startProgress);
            jumpBlocked = false;
            if (listener != null)
                listener.onTrackingStopped();
            return;
        }
        jumpBlocked = false;
        progress = seekBar.getProgress();
        applyVolumeDelayed(progress);

        if (listener != null)
            listener.onTrackingStopped();
    }

}
