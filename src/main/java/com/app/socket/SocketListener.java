/*
 * Callbacks through which UartSocketThread reports connection, received bytes and errors.
 */
package com.app.socket;

public interface SocketListener {
    void onConnected(UartSocketThread socketThread);

    void onDataReceived(byte[] bs);

    void onError(Exception exception, int n);
}
