/*
 * Reports whether the app holds the location permissions the current platform level needs, plus
 * Bluetooth scan and connect when AppConfig.requireBluetooth is set, all checked against the
 * application context.
 */
package com.galsaza.utils;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.galsaza.app.WAApplication;

import config.AppConfig;

public class PermissionUtils {
    public static boolean hasLocationPermissions() {
        // When isAndroid12OrLater is true, both fine and coarse location are required; otherwise
        // fine location alone is enough.
        if (DeviceBuild.INSTANCE.isAndroid12OrLater()) {
            if (AppConfig.requireBluetooth) {
                return hasPermission(Manifest.permission.BLUETOOTH_SCAN) &&
                        hasPermission(Manifest.permission.BLUETOOTH_CONNECT) &&
                        hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            } else {
                return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        } else {
            return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    public static boolean hasPermission(String permissionName) {
        // Uses WAApplication.instance, so the application object must exist before this is called.
        return ContextCompat.checkSelfPermission(WAApplication.instance, permissionName) == PackageManager.PERMISSION_GRANTED;
    }
}
