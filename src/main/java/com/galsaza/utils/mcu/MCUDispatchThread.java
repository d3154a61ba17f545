package com.galsaza.utils.mcu;

import com.app.socket.SocketListener;
import com.app.socket.UartSocketThread;
import com.app.util.ByteUtils;

import java.nio.charset.StandardCharsets;

/**
 * Opens the UART pass-through of one microcontroller (its device id, address and port) when
 * started, and hands each message it receives, as text without the 20-byte frame header, to
 * onMessage. finish closes the link.
 */
public class MCUDispatchThread extends Thread implements SocketListener {
    protected String mcuId;
    protected String address;
    protected int port;
    private volatile UartSocketThread socketThread;
    private boolean finished;

    public MCUDispatchThread(String mcuId, String address, int port) {
        super("MCUDispatchThread-" + mcuId);
        this.mcuId = mcuId;
        this.address = address;
        this.port = port;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (finished) {
                return;
            }
            socketThread = new UartSocketThread(address, port, this);
            socketThread.start();
        }
    }

    /**
     * Sends one command, e.g. "MCU+PAS+EQU-get&"; dropped while the link is not up.
     */
    public void sendCommand(String command) {
        if (socketThread != null) {
            socketThread.sendCommand(command);
        }
    }

    /**
     * Called for each message from the microcontroller, on the socket's thread.
     */
    public void onMessage(String message) {
    }

    /**
     * Closes the link and ends the socket's thread.
     */
    public synchronized void finish() {
        finished = true;
        if (socketThread != null) {
            socketThread.closeSocket();
            socketThread.quitSafely();
        }
    }

    @Override
    public void onConnected(UartSocketThread socketThread) {
    }

    @Override
    public void onDataReceived(byte[] bs) {
        // Payload length at offset 4 (little-endian), payload from byte 20.
        int length = ByteUtils.readIntLE(bs, 4);
        if (length < 0 || 20 + length > bs.length) {
            return;
        }
        onMessage(new String(bs, 20, length, StandardCharsets.UTF_8));
    }

    @Override
    public void onError(Exception exception, int n) {
    }
}
