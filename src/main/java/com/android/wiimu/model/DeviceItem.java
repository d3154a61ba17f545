package com.android.wiimu.model;

/**
 * A speaker as the firmware upgrader sees it: its status (IP, MAC, security, versions). Made from
 * the app's model by {@link com.galsaza.action.upgrade.DeviceItemConverter}.
 */
public class DeviceItem {
    private DeviceItemStatus devStatus;

    public DeviceItemStatus getDevStatus() {
        return devStatus;
    }

    public void setDevStatus(DeviceItemStatus devStatus) {
        this.devStatus = devStatus;
    }
}
