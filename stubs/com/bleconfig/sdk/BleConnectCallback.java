// Stand-in of the vendor BLE SDK, written from its callers.
package com.bleconfig.sdk;

import android.bluetooth.BluetoothGatt;

/**
 * Connection events of a {@link BleConnector}, called on the main thread.
 */
public interface BleConnectCallback {

    /** Connected, the setup service found and its notifications on. */
    void onConnectSuccess(BluetoothGatt gatt, int status);

    /** The connection did not come up (refused, lost before it was ready, or timed out). */
    void onConnectFail(Exception exception);

    /** Connected, but the speaker lacks the setup service or its notifications can't be set. */
    void onFailed(int code, String message);

    /** An established connection ended; isActive is true when the app disconnected. */
    void onDisconnected(boolean isActive, BluetoothGatt gatt, int status);

    /** The connector was reset to unconnected without a connection having been made. */
    void onReset();
}
