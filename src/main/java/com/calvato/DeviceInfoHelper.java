package com.calvato;

import android.content.Context;
import android.os.Build;

/**
 * Describes the phone for the soft-AP log: maker, model and Android version.
 */
public class DeviceInfoHelper {

    public static String getDeviceInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
