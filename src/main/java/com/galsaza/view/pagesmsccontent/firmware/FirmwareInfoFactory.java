/*
 * Builds a FirmwareInfo from a DeviceItem's devStatus, or returns null when the item is null or
 * reports no new version.
 */
package com.galsaza.view.pagesmsccontent.firmware;

import com.galsaza.model.DeviceItem;
import com.galsaza.utils.StringUtils;

public class FirmwareInfoFactory {

    public static FirmwareInfo create(DeviceItem item) {
        if (item == null) {
            return null;
        }
        if (!item.devStatus.hasNewVersion()) {
            return null;
        }
        FirmwareInfo info = new FirmwareInfo();
        // Past the early return, hasNewVersion() is true, so the type starts at 1. It becomes 3
        // when mcu_ver_new does not start with "0", and 4 whenever build is "backup"; for example,
        // a backup build with an MCU update ends as 4.
        if (item.devStatus.hasNewVersion()) {
            info.setUpdateType(1);
            info.setNewVersion(item.devStatus.NewVer);
        }
        if (!item.devStatus.mcu_ver_new.startsWith("0")) {
            info.setUpdateType(2);
            info.setMcuVersion(item.devStatus.mcu_ver_new);
        }
        if (item.devStatus.hasNewVersion() && !item.devStatus.mcu_ver_new.startsWith("0")) {
            info.setUpdateType(3);
            info.setNewVersion(item.devStatus.NewVer);
            info.setMcuVersion(item.devStatus.mcu_ver_new);
        }
        if (item.devStatus.build.equals("backup")){
            info.setUpdateType(4);
        }
        if (!StringUtils.isEmpty(item.uuid)) {
            info.setUuid(item.uuid);
        }
        return info;
    }
}
