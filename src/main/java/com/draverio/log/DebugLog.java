/*
 * Writes info-level messages under one fixed tag, and only while the enabled flag is true.
 */
package com.draverio.log;

import android.util.Log;

public class DebugLog {

    static boolean enabled = false;

    public static void log(String msg) {
        if (enabled) {
            Log.i("m123", msg);
        }
    }
}
