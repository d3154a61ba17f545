package com.galsaza.action.mcu;

/**
 * A value the speaker's microcontroller reported, e.g. key "Key_Bass" with the band's level or
 * "Key_bright" with the light level.
 */
public class McuCommand {
    private String key;
    private int value;

    public McuCommand(String key, int value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + ":" + value;
    }
}
