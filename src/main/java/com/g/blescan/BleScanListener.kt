package com.g.blescan

import com.bleconfig.sdk.model.BleDevice

/**
 * Interface for BLE scan callbacks
 */
interface BleScanListener {
    /**
     * Fired on the compare timer thread after backupDevices is replaced.
     */
    fun onDevicesUpdated()
    fun onDeviceFound(device: BleDevice)
}
