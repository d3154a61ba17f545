// Stand-in of the vendor BLE SDK, written from its callers.
package com.bleconfig.sdk.model;

import android.bluetooth.BluetoothDevice;

import com.bleconfig.sdk.util.BleCommandUtil;

/**
 * A speaker seen by a scan: the Bluetooth device, its signal strength and the raw advertisement
 * (length-type-value entries).
 */
public class BleDevice {

    private final BluetoothDevice bluetoothDevice;
    private final int rssi;
    private final byte[] scanRecord;

    public BleDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /** The same as {@link #getBluetoothDevice()}. */
    public BluetoothDevice getDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    /**
     * True when the advertisement's manufacturer data gives setup protocol 2 or later (the
     * command frames of {@link BleCommandUtil#buildCommand}); false for protocol 1 (one Wi-Fi
     * frame, {@link BleCommandUtil#buildWifiCommand}).
     */
    public boolean isV2Protocol() {
        return BleCommandUtil.getProtocolVersion(scanRecord) >= 2;
    }
}
