/*
 * Writes info-level Android log lines; logConfig fixes the tag to the soft-AP configuration tag.
 */
package com.calvato;

import android.util.Log;

public class SoftApLogger {
    private static final String TAG_SOFTAP_CONFIG = "SOFTAP-CONFIG";

    public SoftApLogger() {
    }

    public static void logConfig(String log) {
        log(TAG_SOFTAP_CONFIG, log);
    }

    public static void log(String tag, String log) {
        Log.i(tag, log);
    }
}
