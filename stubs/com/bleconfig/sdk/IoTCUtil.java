// Stand-in of the vendor BLE SDK, written from its callers.
package com.bleconfig.sdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * The SDK's start: keeps the application context for scans and connections.
 */
public class IoTCUtil {

    private static IoTCUtil instance;
    private Application application;

    private IoTCUtil() {
    }

    public static synchronized IoTCUtil getInstance() {
        if (instance == null) {
            instance = new IoTCUtil();
        }
        return instance;
    }

    public void initSDK(Application application) {
        this.application = application;
    }

    /**
     * True once {@link #initSDK} ran and the phone's Bluetooth adapter is on, so that scans and
     * connections can start.
     */
    public boolean isInitComplete() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** The context given to {@link #initSDK}, or null before it. */
    public Context getContext() {
        return application;
    }

    /** The phone's Bluetooth adapter, or null before {@link #initSDK} or without Bluetooth. */
    public BluetoothAdapter getAdapter() {
        if (application == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }
}
