/*
 * Holds one device row's name, enabled flag, connection flag and DeviceItem. New entries start
 * enabled and not connected, with a null name and device. copyFrom copies all four fields into
 * another entry, and the destination shares the same DeviceItem reference.
 */
package com.draverio.ui.adapter.device;

import com.galsaza.model.DeviceItem;

public class DeviceEntry {
    /**
     * 名字
     */
    private String name;

    /**
     * 是否选中
     */
    private boolean enabled = true;

    private boolean connected;

    private DeviceItem device;

    public static void copyFrom(DeviceEntry dest, DeviceEntry src) {
        dest.name = src.name;
        dest.enabled = src.enabled;
        dest.setConnected(src.isConnected());

        dest.setDevice(src.getDevice());
    }

    public DeviceItem getDevice() {
        return device;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDevice(DeviceItem d) {
        this.device = d;
    }

    public void setName(String name) {
        this.name = name;
    }

}
