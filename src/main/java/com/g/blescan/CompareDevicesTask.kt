/*
 * Ends a scan round by filtering the devices gathered since the last clear and storing the result
 * as backupDevices. It then notifies listeners and queues the next clear task. It runs on the
 * compare timer thread, and the round loop depends on the restart at its end.
 */
package com.g.blescan

import android.text.TextUtils
import com.galsaza.action.log.AppLogger
import com.galsaza.view.pagesmsccontent.easylink.ble.model.BleConfigFrame
import com.galsaza.view.pagesmsccontent.easylink.ble.util.BleTlvParser
import java.util.TimerTask

/**
 * Timer task for comparing devices (compare timer)
 */
class CompareDevicesTask : TimerTask() {
    override fun run() {
        AppLogger.e("BLE_LINK", "BLEScanManager start Compare BTDeivce Timer++")
        val mDevices: LinkedHashMap<String, BleConfigFrame> = LinkedHashMap()
        
        if (BleScanManager.devices != null) {
            AppLogger.e("BLE_LINK", "BLEScanManagerbkEdBLEDevices != null ")
            val it: MutableIterator<MutableMap.MutableEntry<String, BleConfigFrame>> = BleScanManager.devices!!.entries.iterator()
            
            while (it.hasNext()) {
                var found = false
                val entry = it.next()
                val key = entry.key
                val value = entry.value
                
                if (BleScanManager.backupDevices != null) {
                    AppLogger.e("BLE_LINK", "BLEScanManagerbleDevice != null ")
                    // A linear pass over the backupDevices keys. The found flag only picks which
                    // log line is written, since both branches below keep an entry on the same
                    // test.
                    for (mediadid in BleScanManager.backupDevices.keys) {
                        if (TextUtils.equals(key, mediadid)) {
                            found = true
                            break
                        }
                    }
                }
                
                if (found) {
                    AppLogger.e("BLE_LINK", "BLEScanManager start Compare BTDeivce same: $key")
                    // An entry is kept only if the device has a non-empty name and its parsed scan
                    // record contains "linkp", the same test ScanCallback applies before storing.
                    if (!TextUtils.isEmpty(value.connection.bluetoothDevice.name)) {
                        val device = BleTlvParser.parseTlvString(value.connection.scanRecord)
                        if (device.contains("linkp")) {
                            mDevices.put(key, value)
                        }
                    }
                }
                
                if (!found) {
                    AppLogger.e("BLE_LINK", "BLEScanManager start Compare BTDeivce add New BLE Device: $key")
                    if (!TextUtils.isEmpty(value.connection.bluetoothDevice.name)) {
                        val device = BleTlvParser.parseTlvString(value.connection.scanRecord)
                        if (device.contains("linkp")) {
                            mDevices.put(key, value)
                        }
                    }
                }
            }
            
            // For example, if devices holds A and B and both pass, backupDevices becomes {A, B}.
            // If none pass, or devices is empty, it becomes a copy of devices. Either way, entries
            // from earlier rounds that were not seen again are dropped.
            if (mDevices.size == 0) {
                // backupDevices gets a copy of devices, so the next clear leaves it intact.
                BleScanManager.backupDevices = LinkedHashMap(BleScanManager.devices!!)
            } else {
                BleScanManager.backupDevices = mDevices
            }
            
            BleScanManager.listeners.forEach { listener ->
                listener.onDevicesUpdated()
            }
        } else {
            AppLogger.e("BLE_LINK", "BLEScanManager bkEdBLEDevices is empty ")
        }
        
        // Cancelling the timer that is running this task still lets the task finish;
        // startSearchTimer then schedules the next ClearDevicesTask, which closes the loop.
        BleScanManager.stopCompareTimer()
        BleScanManager.startSearchTimer()
    }
}
