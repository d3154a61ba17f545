// Stand-in of the vendor BLE SDK, written from its callers.
package com.bleconfig.sdk;

import com.bleconfig.sdk.model.BleDevice;

/**
 * Results of {@link UpnpManager#startScan}, called on the main thread.
 */
public interface ScanCallback {

    /** An advertisement was seen; a device is reported again each time it is seen. */
    void onDeviceFound(BleDevice device);

    /** The scan ended: stopped, failed, or Bluetooth is off. */
    void onScanFinished();
}
