// Stand-in of the vendor BLE SDK (its FastBle part), written from its callers.
package com.clj.fastble.exception;

/**
 * A failed BLE operation: a code and a description.
 */
public class BleException {

    public static final int ERROR_CODE_GATT = 101;
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "'}";
    }
}
