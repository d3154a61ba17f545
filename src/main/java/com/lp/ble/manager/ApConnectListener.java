/*
 * Receives step results with reply data, or errors, from the manager's BLE Wi-Fi provisioning.
 */
package com.lp.ble.manager;

public interface ApConnectListener {
    void onResult(BLEConnectApResult result, String data);

    void onError(Exception exception);


}
