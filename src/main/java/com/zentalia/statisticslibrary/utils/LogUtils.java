package com.zentalia.statisticslibrary.utils;

import android.util.Log;

/**
 * The statistics library's own log lines, to logcat.
 */
public class LogUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
