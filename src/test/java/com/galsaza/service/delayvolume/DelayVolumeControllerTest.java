package com.galsaza.service.delayvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The volume slider's debounce: a drag applies its release value, a first big jump is blocked. */
@RunWith(RobolectricTestRunner.class)
public class DelayVolumeControllerTest {

    static class Recorder implements DelayVolumeListener {
        final CountDownLatch applied = new CountDownLatch(1);
        volatile int volume = -1;
        boolean stopped;

        public void onValueChanged() { }
        public void onVolumeApplied(int progress) { volume = progress; applied.countDown(); }
        public void onTrackingStarted() { }
        public void onTrackingStopped() { stopped = true; }
    }

    @Test
    public void dragAppliesTheReleasePosition() throws Exception {
        Recorder recorder = new Recorder();
        DelayVolumeController controller = new DelayVolumeController(recorder);
        SeekBar bar = new SeekBar(RuntimeEnvironment.getApplication());
        bar.setProgress(30);
        controller.onStartTrackingTouch(bar);
        bar.setProgress(40);
        controller.onProgressChanged(bar, 40, true);
        controller.onStopTrackingTouch(bar);
        assertTrue(recorder.applied.await(5, TimeUnit.SECONDS));
        assertEquals(40, recorder.volume);
        assertTrue(recorder.stopped);
    }

    @Test
    public void firstJumpOfADragIsBlockedAndNothingApplied() throws Exception {
        Recorder recorder = new Recorder();
        DelayVolumeController controller = new DelayVolumeController(recorder);
        SeekBar bar = new SeekBar(RuntimeEnvironment.getApplication());
        bar.setProgress(30);
        controller.onStartTrackingTouch(bar);
        bar.setProgress(55);
        controller.onProgressChanged(bar, 55, true);
        assertEquals(30, bar.getProgress());
        controller.onStopTrackingTouch(bar);
        assertFalse(recorder.applied.await(300, TimeUnit.MILLISECONDS));
        assertTrue(recorder.stopped);
    }
}
