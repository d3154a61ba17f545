/*
 * Polls WifiConnector.isConnectedToDevice up to 20 times with a 600 ms sleep after each check,
 * then hides the loading dialog and reports success or failure to the listener on this background
 * thread.
 */
package com.galsaza.utils;

import com.galsaza.app.WAApplication;

class ConnectPollThread extends Thread {

    final ConnectPollRunnable runnable;

    ConnectPollThread(ConnectPollRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        int count;
        boolean connected = false;
        // poll the connection state up to 20 times, 600 ms apart
        for (count = 0; count < 20; ++count) {
            connected = runnable.connector.isConnectedToDevice(runnable.device);
            try {
                // The sleep also follows a successful check, so success is reported at least 600
                // ms after it is seen; an interrupt is only printed and polling continues.
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (connected)
                break;
        }
        WAApplication.instance.toggleLoadingDialog(runnable.connector.activity, false, null);
        if (connected) {
            runnable.listener.onSuccess(runnable.device);
        } else {
            runnable.listener.onFailure(runnable.device);
        }

    }
}
