/*
 * Runs repeating BLE scan rounds on two java.util.Timer threads and keeps the devices they find.
 * startScan hands a new ScanCallback to LpBleServiceManager, which fills devices and
 * backupDevices, and it queues a ClearDevicesTask. That task sleeps 10 s, clears devices and
 * schedules a CompareDevicesTask 10 s later. The compare task rebuilds backupDevices, notifies
 * listeners and queues the next clear task, so rounds repeat until stopScan cancels both timers.
 */
package com.g.blescan

import com.lp.ble.manager.LpBleServiceManager
import com.galsaza.action.log.AppLogger
import com.galsaza.view.pagesmsccontent.easylink.ble.model.BleConfigFrame
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList

object BleScanManager {
    private var scanTimer: Timer? = null
    private var compareTimer: Timer? = null
    // The round's clear task; a stop during its 10 s wait nulls it, so the task ends the round.
    @Volatile var clearTask: ClearDevicesTask? = null

    // Devices collected during the current scan round
    val devices: LinkedHashMap<String, BleConfigFrame> = LinkedHashMap()
    // Devices kept from the last completed scan round
    var backupDevices: LinkedHashMap<String, BleConfigFrame> = LinkedHashMap()
    /**
     * Copy-on-write, so timer and scan threads can walk the list while it changes; adding the same
     * listener twice gets it notified twice.
     */
    val listeners: MutableList<BleScanListener> = CopyOnWriteArrayList()
    
    fun addListener(listener: BleScanListener) {
        synchronized(listener) {
            listeners.add(listener)
        }
    }
    
    fun removeListener(listener: BleScanListener) {
        synchronized(listener) {
            listeners.remove(listener)
        }
    }
    
    fun startSearchTimer() {
        if (scanTimer == null) {
            scanTimer = Timer()
        }
        scanTimer!!.schedule(ClearDevicesTask().also { clearTask = it }, 0)
    }
    
    fun startCompareTimer() {
        if (compareTimer == null) {
            compareTimer = Timer()
        }
        // The delay is 10000 ms, so the compare runs 10 s after devices was cleared.
        compareTimer!!.schedule(CompareDevicesTask(), 10000)
    }
    
    fun startScan() {
        AppLogger.e("BLE_LINK", "startScan BLE Scan")
        LpBleServiceManager.getInstance().startScan(ScanCallback())
        startSearchTimer()
    }
    
    fun stopSearchTimer() {
        AppLogger.e("BLE_LINK", "BLEScanManager stop BkEnd SearchBLE Timer--")
        scanTimer?.cancel()
        // A cancelled Timer rejects new tasks, so it is dropped here and the next startSearchTimer
        // builds a fresh one.
        scanTimer = null
        clearTask = null
    }
    
    fun stopCompareTimer() {
        AppLogger.e("BLE_LINK", "BLEScanManager stop Compare BTDevice Timer-- ")
        compareTimer?.cancel()
        compareTimer = null
    }
    
    fun stopScan() {
        stopSearchTimer()
        stopCompareTimer()
        LpBleServiceManager.getInstance().stopScan()
    }
}
