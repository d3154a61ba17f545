/*
 * Reports whether the running device's SDK level is Android 12 (S) or newer.
 */
package com.galsaza.utils

/**
 * Device build version.
 */
object DeviceBuild {

    fun isAndroid12OrLater() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
}
