package com.galsaza.model;

import com.galsaza.view.pagesmsccontent.easylink.ble.model.BleConfigFrame;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

import config.AppConfig;

/**
 * One speaker of the list: where it is, its place in a group, its status (devStatus) and its
 * playback state (devInfoExt).
 */
public class DeviceItem implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /** The UPnP UDN, "uuid:..." */
    public String uuid = "";
    public String IP = "";
    public String Name = "";
    public String project = "";
    public String ssidName = "";
    public String groupName = "";
    public String Version = "";
    /** uuid and Name of the master a slave belongs to; "" for a master. */
    public String Router = "";
    public String RouterAlias = "";
    /** "master" or "slave"; list placeholders use "end release". */
    public String pendSlave = "";
    /** "mask" or "unmask". */
    public String pendMask = "";
    /** 1 while a slave-list report is being matched and this slave was not seen yet. */
    public int needremoved = 0;
    public boolean needLoading = false;
    public boolean usbMode = false;
    public boolean tfMode = false;
    public String usbResult = "";
    public String tfResult = "";
    public String firmware_url = "";
    public long lastFirmUpdateTime = 0;
    /** Whether the access PIN of this speaker was accepted. */
    public boolean checkAccessPin = false;
    /** False only for rows of speakers found over BLE and not set up yet. */
    public boolean isConnected = true;
    /** The BLE advertisement of such a speaker. */
    public transient BleConfigFrame bleDeviceEntity;

    public DeviceInfoExt devInfoExt = new DeviceInfoExt();
    public DeviceProperty devStatus = new DeviceProperty();

    /**
     * A copy whose own fields can change without touching this item; devInfoExt and devStatus
     * stay shared.
     */
    public DeviceItem cloneVal() {
        try {
            return (DeviceItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A slave from an entry of a master's slave_list: uuid, ip, name, ssid, mask ("0" unmasked),
     * version, volume, mute, channel and, where batteries are supported, battery. Router is left
     * for the caller to set.
     */
    public static DeviceItem withJsonConvert(JSONObject json) throws JSONException {
        DeviceItem item = new DeviceItem();
        item.uuid = json.getString("uuid");
        item.IP = json.optString("ip");
        item.Name = json.optString("name");
        item.ssidName = json.optString("ssid");
        item.Version = json.optString("version");
        item.pendSlave = "slave";
        item.pendMask = "0".equals(json.optString("mask", "0")) ? "unmask" : "mask";
        item.devInfoExt.setDeviceUUID(item.uuid);
        item.devInfoExt.setDlnaChannel(json.optInt("channel"));
        item.devInfoExt.setDlnaCurrentVolume(json.optInt("volume"));
        item.devInfoExt.setDlnaDesireMute(json.optString("mute", "0"));
        if (AppConfig.supportBattery && json.has("battery")) {
            item.devInfoExt.setBatteryPercent(0, json.getInt("battery"));
        }
        return item;
    }
}
