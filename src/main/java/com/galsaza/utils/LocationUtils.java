/*
 * Checks whether GPS is turned on, and whether an SSID starts with one of a fixed list of
 * prefixes.
 */
package com.galsaza.utils;

import android.content.Context;
import android.location.LocationManager;

import java.util.List;

public class LocationUtils {
    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = ((LocationManager) context
                .getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE));
        // Missing location services, a null provider list or a missing GPS provider all count as
        // enabled; false comes only when the GPS provider exists and is switched off.
        if (locationManager == null)
            return true;
        List<String> accessibleProviders = locationManager.getAllProviders();
        if (accessibleProviders == null)
            return true;
        if (accessibleProviders.contains(LocationManager.GPS_PROVIDER)) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return true;
    }


    /**
     * ssidName must be non-null, and the prefix match is case-sensitive.
     */
    public static boolean isSpecialDevice(String ssidName) {
        return ssidName.startsWith("FF31F004") || ssidName.startsWith("FF310018") || ssidName.startsWith("FF310003")
                || ssidName.startsWith("FF310011") || ssidName.startsWith("FF310012") || ssidName.startsWith("FF31F005")
                || ssidName.startsWith("FF31A") || ssidName.startsWith("FF28A");
    }
}
