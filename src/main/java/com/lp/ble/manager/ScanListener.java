/*
 * Receives each found device and the scan-finished event forwarded by the manager's startScan.
 */
package com.lp.ble.manager;

import com.bleconfig.sdk.model.BleDevice;

public interface ScanListener {
    void onDeviceFound(BleDevice bleDevice);

    void onScanFinished();
}
