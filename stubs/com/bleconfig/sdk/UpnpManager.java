// Stand-in of the vendor BLE SDK, written from its callers.
package com.bleconfig.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.bleconfig.sdk.model.BleDevice;
import com.bleconfig.sdk.util.LogUtil;

/**
 * The SDK's BLE scan (the name is the SDK's). One scan at a time, with no filter (the app filters
 * the devices it is given), until {@link #stopScan}.
 */
public class UpnpManager {

    private static final String TAG = "UpnpManager";
    private static UpnpManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private android.bluetooth.le.ScanCallback leCallback;
    private ScanCallback scanCallback;

    private UpnpManager() {
    }

    public static synchronized UpnpManager getInstance() {
        if (instance == null) {
            instance = new UpnpManager();
        }
        return instance;
    }

    /**
     * Starts a low-latency scan that reports every advertisement seen. Without an adapter that is
     * on, or if the scan can't start, onScanFinished is posted at once.
     */
    public synchronized void startScan(final ScanCallback callback) {
        stopScan();
        BluetoothAdapter adapter = IoTCUtil.getInstance().getAdapter();
        BluetoothLeScanner leScanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (leScanner == null) {
            LogUtil.log(TAG, "startScan: Bluetooth is off");
            finish(callback);
            return;
        }
        scanCallback = callback;
        scanner = leScanner;
        leCallback = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                report(this, callback, result);
            }

            @Override
            public void onBatchScanResults(java.util.List<ScanResult> results) {
                for (ScanResult result : results) {
                    report(this, callback, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                LogUtil.log(TAG, "onScanFailed: " + errorCode);
                synchronized (UpnpManager.this) {
                    if (leCallback == this) {
                        scanner = null;
                        leCallback = null;
                        scanCallback = null;
                    }
                }
                finish(callback);
            }
        };
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            leScanner.startScan(null, settings, leCallback);
        } catch (SecurityException e) {
            LogUtil.log(TAG, "startScan: " + e);
            scanner = null;
            leCallback = null;
            scanCallback = null;
            finish(callback);
        }
    }

    /** Stops the running scan, if any; its callback gets onScanFinished. */
    public synchronized void stopScan() {
        if (scanner != null && leCallback != null) {
            try {
                scanner.stopScan(leCallback);
            } catch (RuntimeException e) {
                LogUtil.log(TAG, "stopScan: " + e);
            }
            finish(scanCallback);
        }
        scanner = null;
        leCallback = null;
        scanCallback = null;
    }

    private void report(android.bluetooth.le.ScanCallback from, ScanCallback callback, ScanResult result) {
        synchronized (this) {
            if (leCallback != from || callback == null || result.getDevice() == null) {
                return;
            }
        }
        byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
        callback.onDeviceFound(new BleDevice(result.getDevice(), result.getRssi(), record));
    }

    private void finish(final ScanCallback callback) {
        if (callback != null) {
            mainHandler.post(callback::onScanFinished);
        }
    }
}
