package com.galsaza.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's repeating timer broadcast: set at start, cancelled when the app exits. */
@RunWith(RobolectricTestRunner.class)
public class AlarmUtilsTest {

    @Test
    public void theRepeatingAlarmIsSetAndCancelledByItsAction() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        AlarmUtils.setRepeatingBroadcastAlarm(context, System.currentTimeMillis(), 10000L, "test.TIMER", 0);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());

        AlarmUtils.cancelBroadcastAlarm(context, "test.TIMER");
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }
}
