/*
 * Updates the SSID and name of alias rows in tb_alias_device, using the application's shared
 * database.
 */
package com.galsaza.action;

import android.database.sqlite.SQLiteDatabase;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;

public class AliasDeviceUpdater {
    SQLiteDatabase database;

    public AliasDeviceUpdater() {
        database = WAApplication.instance.database;
    }

    public void updateAliasDevice(String oldName, DeviceItem device) {
        // Every row whose devname equals oldName is changed, and if no row matches nothing is
        // written.
        database.execSQL("update tb_alias_device set devssid=?,devname=? where devname=?", new Object[]{
                device.ssidName, device.Name, oldName
        });
    }
}
