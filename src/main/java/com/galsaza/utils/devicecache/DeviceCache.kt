/*
 * Keeps the selected device in memory and caches tokens per uuid, both in a map and in the
 * "DEVICE_SP" SPUtils store; selecting a device opens EnterPINActivity, which saves its token back
 * here.
 */
package com.galsaza.utils.devicecache

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ActivityUtils
import com.galsaza.model.DeviceItem
import com.galsaza.view.pagesmsccontent.menu.view.EnterPINActivity

object DeviceCache {
    private var label = ""
    private var currentDevice: DeviceItem? = null
    private val uuidTokenMap = mutableMapOf<String, String>()

    /**
     * Null is ignored, so any earlier device stays selected and no screen opens.
     */
    fun setCurrentDevice(device: DeviceItem?) {
        if (device == null) return
        this.currentDevice = device

        // Navigate to create PIN page
        ActivityUtils.startActivity(EnterPINActivity::class.java)
    }

    fun getCurrentDevice() = currentDevice

    fun getToken(uuid: String): String {
        if (uuid.isEmpty()) return ""
        uuidTokenMap[uuid]?.let {
            return it
        } ?: run {
            // A value found only in storage is returned without being added to the map.
            val token = SPUtils.getInstance("DEVICE_SP").getString(uuid, "")
            return token
        }
    }

    fun saveToken(uuid: String, token: String) {
        if (uuid.isEmpty()) return
        SPUtils.getInstance("DEVICE_SP").put(uuid, token)
        uuidTokenMap[uuid] = token
    }
}
