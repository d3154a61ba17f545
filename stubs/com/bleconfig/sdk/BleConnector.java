// Stand-in of the vendor BLE SDK, written from its callers.
package com.bleconfig.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bleconfig.sdk.model.BleDevice;
import com.bleconfig.sdk.util.BleCommandUtil;
import com.bleconfig.sdk.util.LogUtil;
import com.bleio.core.callback.WriteCallback;
import com.clj.fastble.exception.BleException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One GATT connection to a speaker, for its setup. Setting the listener connects; then frames
 * ({@link BleCommandUtil}) are written in packets, one at a time, and the speaker's notified
 * replies are gathered into frames and given to every response callback. All callbacks run on
 * the main thread.
 */
public class BleConnector {

    private static final String TAG = "BleConnector";
    /** How long a connection may take to come up, in ms. */
    public static final long CONNECT_TIMEOUT_MS = 15000;
    /** How long a command waits for a reply under its own code, in ms. */
    public static final long RESPONSE_TIMEOUT_MS = 10000;

    private final BleDevice bleDevice;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BleResponseCallback> responseCallbacks = new CopyOnWriteArrayList<>();
    private final Map<Integer, Runnable> responseTimeouts = new HashMap<>();
    private final ArrayDeque<WriteJob> writeQueue = new ArrayDeque<>();
    private final BleCommandUtil.FrameBuffer frameBuffer = new BleCommandUtil.FrameBuffer();

    private BleConnectCallback connectorListener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean connecting;
    private boolean ready;
    private boolean closed;

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (connecting && !ready) {
                fail(new Exception("connect timeout"));
            }
        }
    };

    public BleConnector(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    /** Sets the listener and, unless connected or connecting, connects to the speaker. */
    public void setConnectorListener(BleConnectCallback listener) {
        this.connectorListener = listener;
        if (ready) {
            final BluetoothGatt connected = gatt;
            mainHandler.post(() -> {
                if (connectorListener != null && ready) {
                    connectorListener.onConnectSuccess(connected, BluetoothGatt.GATT_SUCCESS);
                }
            });
        } else if (!connecting) {
            connect();
        }
    }

    public void addResponseCallback(BleResponseCallback callback) {
        if (callback != null && !responseCallbacks.contains(callback)) {
            responseCallbacks.add(callback);
        }
    }

    public void removeResponseCallback(BleResponseCallback callback) {
        responseCallbacks.remove(callback);
    }

    /** Writes a command frame and waits {@link #RESPONSE_TIMEOUT_MS} for a reply of its code. */
    public void sendCommand(final int code, String payload, WriteCallback callback) {
        LogUtil.log(TAG, "sendCommand " + code + ": " + payload);
        Runnable timeout = () -> {
            responseTimeouts.remove(code);
            for (BleResponseCallback cb : new ArrayList<>(responseCallbacks)) {
                cb.onTimeout(code);
            }
        };
        Runnable old = responseTimeouts.put(code, timeout);
        if (old != null) {
            mainHandler.removeCallbacks(old);
        }
        mainHandler.postDelayed(timeout, RESPONSE_TIMEOUT_MS);
        writeData(BleCommandUtil.buildCommand(code, payload), callback);
    }

    /** Writes bytes to the speaker in packets of {@link BleCommandUtil#PACKET_SIZE}. */
    public void writeData(byte[] data, WriteCallback callback) {
        final WriteJob job = new WriteJob(data == null ? new byte[0] : data, callback);
        mainHandler.post(() -> {
            writeQueue.add(job);
            if (writeQueue.size() == 1) {
                writeNextPacket();
            }
        });
    }

    /** Ends the connection; the listener gets onDisconnected(true, ...) if it was connected. */
    public void disconnect() {
        mainHandler.removeCallbacks(connectTimeout);
        for (Runnable timeout : responseTimeouts.values()) {
            mainHandler.removeCallbacks(timeout);
        }
        responseTimeouts.clear();
        final BluetoothGatt old = gatt;
        final boolean wasReady = ready;
        final boolean wasConnecting = connecting;
        closed = true;
        ready = false;
        connecting = false;
        gatt = null;
        final BleConnectCallback listener = connectorListener;
        mainHandler.post(() -> {
            failPendingWrites("disconnected");
            if (listener == null) {
                return;
            }
            if (wasReady) {
                listener.onDisconnected(true, old, BluetoothGatt.GATT_SUCCESS);
            } else if (wasConnecting) {
                listener.onReset();
            }
        });
        if (old != null) {
            try {
                old.disconnect();
                old.close();
            } catch (SecurityException e) {
                LogUtil.log(TAG, "disconnect: " + e);
            }
        }
    }

    private void connect() {
        Context context = IoTCUtil.getInstance().getContext();
        BluetoothDevice device = bleDevice == null ? null : bleDevice.getBluetoothDevice();
        if (context == null || device == null) {
            fail(new Exception(context == null ? "SDK not initialised" : "no device"));
            return;
        }
        connecting = true;
        closed = false;
        frameBuffer.clear();
        mainHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
        try {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            gatt = null;
        }
        if (gatt == null) {
            fail(new Exception("connectGatt failed"));
        }
    }

    private void fail(final Exception e) {
        LogUtil.log(TAG, "connect failed: " + e.getMessage());
        mainHandler.removeCallbacks(connectTimeout);
        connecting = false;
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) {
            try {
                old.close();
            } catch (SecurityException ignored) {
            }
        }
        final BleConnectCallback listener = connectorListener;
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onConnectFail(e);
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            mainHandler.post(() -> onStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            mainHandler.post(() -> onServices(g, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            mainHandler.post(() -> onNotifyEnabled(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            mainHandler.post(() -> onPacketWritten(g, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            final byte[] packet = value == null ? null : value.clone();
            mainHandler.post(() -> onNotified(g, packet));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    };

    private boolean isCurrent(BluetoothGatt g) {
        return !closed && g != null && g == gatt;
    }

    private void onStateChange(BluetoothGatt g, int status, int newState) {
        if (!isCurrent(g)) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (!g.discoverServices()) {
                fail(new Exception("discoverServices failed"));
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (ready) {
                ready = false;
                gatt = null;
                g.close();
                failPendingWrites("disconnected");
                if (connectorListener != null) {
                    connectorListener.onDisconnected(false, g, status);
                }
            } else {
                fail(new Exception("disconnected while connecting, status " + status));
            }
        }
    }

    private void onServices(BluetoothGatt g, int status) {
        if (!isCurrent(g) || ready) {
            return;
        }
        BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(BleCommandUtil.SERVICE_UUID) : null;
        BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(BleCommandUtil.NOTIFY_UUID);
        writeCharacteristic = service == null ? null : service.getCharacteristic(BleCommandUtil.WRITE_UUID);
        if (notify == null || writeCharacteristic == null) {
            setupFailed(g, 1, "setup service not found");
            return;
        }
        if (!g.setCharacteristicNotification(notify, true)) {
            setupFailed(g, 2, "notification not allowed");
            return;
        }
        BluetoothGattDescriptor cccd = notify.getDescriptor(BleCommandUtil.CCCD_UUID);
        if (cccd == null) {
            onNotifyEnabled(g, BluetoothGatt.GATT_SUCCESS);
            return;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!g.writeDescriptor(cccd)) {
            setupFailed(g, 2, "notification descriptor not written");
        }
    }

    private void onNotifyEnabled(BluetoothGatt g, int status) {
        if (!isCurrent(g) || ready) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            setupFailed(g, 2, "notification descriptor status " + status);
            return;
        }
        mainHandler.removeCallbacks(connectTimeout);
        connecting = false;
        ready = true;
        if (connectorListener != null) {
            connectorListener.onConnectSuccess(g, status);
        }
    }

    private void setupFailed(BluetoothGatt g, int code, String message) {
        LogUtil.log(TAG, "setup failed: " + message);
        mainHandler.removeCallbacks(connectTimeout);
        connecting = false;
        gatt = null;
        g.disconnect();
        g.close();
        if (connectorListener != null) {
            connectorListener.onFailed(code, message);
        }
    }

    private void writeNextPacket() {
        WriteJob job = writeQueue.peek();
        if (job == null) {
            return;
        }
        if (!ready || gatt == null) {
            failPendingWrites("not connected");
            return;
        }
        byte[] packet = job.packets.get(job.sent);
        writeCharacteristic.setValue(packet);
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean started;
        try {
            started = gatt.writeCharacteristic(writeCharacteristic);
        } catch (SecurityException e) {
            started = false;
        }
        if (!started) {
            writeQueue.poll();
            if (job.callback != null) {
                job.callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "write not started"));
            }
            writeNextPacket();
        }
    }

    private void onPacketWritten(BluetoothGatt g, int status) {
        WriteJob job = writeQueue.peek();
        if (!isCurrent(g) || job == null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            writeQueue.poll();
            if (job.callback != null) {
                job.callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "write status " + status));
            }
        } else {
            byte[] packet = job.packets.get(job.sent);
            job.sent++;
            if (job.sent == job.packets.size()) {
                writeQueue.poll();
            }
            if (job.callback != null) {
                job.callback.onWriteSuccess(job.sent, job.packets.size(), packet);
            }
        }
        writeNextPacket();
    }

    private void failPendingWrites(String reason) {
        while (!writeQueue.isEmpty()) {
            WriteJob job = writeQueue.poll();
            if (job.callback != null) {
                job.callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, reason));
            }
        }
    }

    private void onNotified(BluetoothGatt g, byte[] packet) {
        if (!isCurrent(g) || !ready) {
            return;
        }
        boolean complete = frameBuffer.add(packet);
        while (complete) {
            int code = frameBuffer.getCode();
            String payload = frameBuffer.getPayload();
            LogUtil.log(TAG, "response " + code + ": " + payload);
            Runnable timeout = responseTimeouts.remove(code);
            if (timeout != null) {
                mainHandler.removeCallbacks(timeout);
            }
            for (BleResponseCallback cb : new ArrayList<>(responseCallbacks)) {
                cb.onResponse(code, payload);
            }
            complete = frameBuffer.hasMore() && frameBuffer.add(null);
        }
    }

    /** One write: its packets, how many went out, and its callback. */
    private static class WriteJob {
        final List<byte[]> packets = new ArrayList<>();
        final WriteCallback callback;
        int sent;

        WriteJob(byte[] data, WriteCallback callback) {
            this.callback = callback;
            for (int i = 0; i < data.length || i == 0; i += BleCommandUtil.PACKET_SIZE) {
                packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + BleCommandUtil.PACKET_SIZE)));
            }
        }
    }
}
