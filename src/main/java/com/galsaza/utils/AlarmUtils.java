/*
 * Schedules and cancels repeating broadcast alarms through AlarmManager, addressing each alarm
 * only by its intent action with request code 0.
 */
package com.galsaza.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmUtils {
    public static void cancelBroadcastAlarm(Context context,String action)
    {
        Intent i=new Intent();
        i.setAction(action);
        // The intent carries only the action and request code 0, matching what
        // setRepeatingBroadcastAlarm builds, so cancelling with the same action finds that alarm.
        PendingIntent sender=PendingIntent.getBroadcast(context, 0, i, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    public static void setRepeatingBroadcastAlarm(Context context, long now,long intervalMillis,String action,int type)
    {
        Intent i=new Intent();
        i.setAction(action);
        PendingIntent sender=PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(type, now, intervalMillis, sender);
    }

}
