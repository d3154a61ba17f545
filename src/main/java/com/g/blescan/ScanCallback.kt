/*
 * Receives scan results from LpBleServiceManager and records each named device whose parsed scan
 * record contains "linkp", keyed by Bluetooth address. Each such device goes into both the current
 * round and backupDevices, and then listeners are told.
 */
package com.g.blescan

import android.text.TextUtils
import android.util.Log
import com.bleconfig.sdk.model.BleDevice
import com.lp.ble.manager.ScanListener
import com.galsaza.action.log.AppLogger
import com.galsaza.view.pagesmsccontent.easylink.ble.model.BleConfigFrame
import com.galsaza.view.pagesmsccontent.easylink.ble.util.BleTlvParser

/**
 * Scan callback for BLE scanning
 */
class ScanCallback : ScanListener {
    override fun onDeviceFound(device: BleDevice) {
        val mediadid = device.bluetoothDevice.address
        val devDuType = BleTlvParser.parseTlvString(device.scanRecord)
        val configFrame = BleConfigFrame(device, device.rssi, device.scanRecord, devDuType)
        
        if (!TextUtils.isEmpty(device.bluetoothDevice.name)) {
            if (devDuType.contains("linkp")) {
                // A repeated address replaces its frame but keeps its place in the
                // insertion-ordered map.
                BleScanManager.devices.put(mediadid, configFrame)
            }
        }
        
        AppLogger.e("BLE_LINK", "BLEScanManagerBLE Device Name: ${device.bluetoothDevice.name}")
        AppLogger.e("BLE_LINK", "BLEScanManager  add device, addr:$mediadid, name:${device.bluetoothDevice.name}")
        
        if (!TextUtils.isEmpty(device.bluetoothDevice.name)) {
            if (devDuType.contains("linkp")) {
                // The device is also stored in backupDevices, so it is there before this round's
                // CompareDevicesTask rebuilds that map.
                BleScanManager.backupDevices.put(mediadid, configFrame)
                BleScanManager.listeners.forEach { listener ->
                    listener.onDeviceFound(device)
                }
            }
        }
    }
    
    /**
     * Only logs; scan rounds are ended by the timers, not here.
     */
    override fun onScanFinished() {
        Log.i("BLEScanManager", "LPBLEScanFinish")
    }
}
