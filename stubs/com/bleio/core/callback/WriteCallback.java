// Stand-in of the vendor BLE SDK (its FastBle write callback), written from its callers.
package com.bleio.core.callback;

import com.clj.fastble.exception.BleException;

/**
 * Result of a write to the speaker, called on the main thread. A write goes out in packets of at
 * most 20 bytes: onWriteSuccess is called once a packet, with its 1-based number, the packet
 * count and the bytes of that packet; onWriteFailure ends the write.
 */
public abstract class WriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
