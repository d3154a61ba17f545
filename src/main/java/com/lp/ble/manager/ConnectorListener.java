/*
 * Connection callback type that init hands to the BleConnector, adding nothing to
 * BleConnectCallback.
 */
package com.lp.ble.manager;

import com.bleconfig.sdk.BleConnectCallback;

public interface ConnectorListener extends BleConnectCallback {
}
