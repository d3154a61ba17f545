package com.logger;

import android.util.Log;

/**
 * Writes a line to the system log.
 */
public class ConsoleLog {

    public static void log(String msg) {
        Log.d("ConsoleLog", msg);
    }
}
