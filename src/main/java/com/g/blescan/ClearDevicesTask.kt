package com.g.blescan

import com.galsaza.action.log.AppLogger
import java.util.TimerTask

/**
 * Timer task that waits for a scan round, clears the collected devices and starts the compare timer
 */
class ClearDevicesTask : TimerTask() {
    override fun run() {
        AppLogger.e("BLE_LINK", "BLEScanManager start SearchBLE Timer++")
        // Blocks the scanTimer thread for 10 s; devices gathered meanwhile are cleared right
        // after.
        Thread.sleep(10000)
        if (BleScanManager.clearTask !== this) return
        
        if (BleScanManager.devices != null) {
            BleScanManager.devices?.clear()
        }
        
        BleScanManager.startCompareTimer()
    }
}
