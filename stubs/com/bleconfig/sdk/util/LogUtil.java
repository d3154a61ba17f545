// Stand-in of the vendor BLE SDK, written from its callers.
package com.bleconfig.sdk.util;

import android.util.Log;

/**
 * The SDK's debug log (logcat).
 */
public class LogUtil {

    private LogUtil() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
