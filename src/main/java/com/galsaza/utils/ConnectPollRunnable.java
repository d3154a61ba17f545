/*
 * Carries a connector, device and listener from WifiConnector's delayed handler post into a new
 * ConnectPollThread, so the blocking connection poll runs off the handler's thread.
 */
package com.galsaza.utils;

import com.galsaza.model.DeviceItem;

class ConnectPollRunnable implements Runnable {

    final WifiConnector connector;
    final DeviceItem device;
    final WifiConnector.ConnectListener listener;

    ConnectPollRunnable(WifiConnector connector, DeviceItem device, WifiConnector.ConnectListener listener) {
        this.connector = connector;
        this.device = device;
        this.listener = listener;
    }

    @Override
    public void run() {
        Thread thread = new ConnectPollThread(this);
        thread.start();
    }
}
