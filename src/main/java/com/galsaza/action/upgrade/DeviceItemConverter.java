package com.galsaza.action.upgrade;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemStatus;
import com.galsaza.model.DeviceProperty;

/**
 * Turns the app's speaker model into the form the firmware upgrader reads.
 */
public class DeviceItemConverter {

    /**
     * Copies the speaker's IP and the status fields the upgrade uses (MAC, security, current and
     * new firmware and MCU versions). Null gives null.
     */
    public static DeviceItem convert(com.galsaza.model.DeviceItem item) {
        if (item == null) {
            return null;
        }
        DeviceItemStatus status = new DeviceItemStatus();
        status.setIP(item.IP);
        status.setUuid(item.uuid);
        DeviceProperty property = item.devStatus;
        if (property != null) {
            status.setMac(property.mac);
            status.setSecurity(property.security);
            status.setFirmware(property.firmware);
            status.setNewVer(property.NewVer);
            status.setMcu_ver(property.mcu_ver);
            status.setMcu_ver_new(property.mcu_ver_new);
        }
        DeviceItem converted = new DeviceItem();
        converted.setDevStatus(status);
        return converted;
    }
}
