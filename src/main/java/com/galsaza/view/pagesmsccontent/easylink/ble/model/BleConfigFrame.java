/*
 * Holds one BLE configuration frame and derives a `mode` from its payload when it is built. The
 * constructor stores the fields, then reads the value of the payload's type-255 entry through
 * `TlvUtil`.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble.model;

import com.bleconfig.sdk.model.BleDevice;
import com.galsaza.view.pagesmsccontent.easylink.ble.util.TlvUtil;

public class BleConfigFrame {

    private BleDevice connection;
    private int type;
    private byte[] payload;
    private String deviceId;

    /**
     * Stays -1 unless the tenth value byte has low nibble 4 (gives 0) or 5 (gives 1).
     */
    public int mode = -1;

    public BleConfigFrame(BleDevice connection, int type, byte[] payload, String deviceId) {
        this.connection = connection;
        this.type = type;
        this.payload = payload;
        this.deviceId = deviceId;
        parseMode(payload);
    }

    private void parseMode(byte[] payload) {
        byte[] tlvValue = TlvUtil.extractTlvValue(payload);
        // A null payload, a payload without a type-255 entry, or a value shorter than ten bytes
        // leaves `mode` at -1.
        if (tlvValue.length >= 10) {
            // Masks to the low four bits, so 0x24 and 0x04 both give 4 and set `mode` to 0.
            int proto = tlvValue[9] & 0xf;
            if (proto == 4) {
                mode = 0;
            } else if (proto == 5) {
                mode = 1;
            }
        }
    }

    public BleDevice getConnection() {
        return connection;
    }
}
