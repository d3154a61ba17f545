package com.galsaza.model;

import com.galsaza.utils.ByteUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A speaker's status as its getStatusEx reply reports it. Keys the reply lacks keep the defaults
 * below: "" for texts, -1 for update_check_count, streams_all and ModuleColor.
 */
public class DeviceProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    public String uuid = "";
    public String mac = "";
    public String ssid = "";
    /** Hex of the SSID of the network the speaker joined. */
    public String essid = "";
    public String rssi = "";
    public String DeviceName = "";
    public String GroupName = "";
    public String project = "";
    public String upnp_version = "0";
    public String upnp_uuid = "";
    public String firmware = "";
    public String release = "";
    /** "backup" while the speaker runs its backup image. */
    public String build = "";
    /** "1" while a firmware update is offered. */
    public String VersionUpdate = "0";
    public String NewVer = "0";
    public String mcu_ver = "";
    public String mcu_ver_new = "0";
    public String alexa_ver = "";
    /** "https" or "https/2.0" for the speaker's HTTPS API, else plain HTTP. */
    public String security = "";
    public String psk = "";
    public String WifiChannel = "";
    public String usb = "";
    public String eth2 = "";
    public String apcli0 = "";
    public Integer uart_pass_port = null;
    public int ModuleColor = -1;
    public int netstat = 0;
    public int update_check_count = -1;
    /** Bit masks, sent as hex. */
    public int streams = 0;
    public int streamAll = -1;
    public int plm_support = 0;
    public int capability = 0;
    public int external = 0;

    private int internet = 0;
    private boolean cancelClick = false;

    /**
     * Parses a getStatusEx reply. Text that is no JSON object throws IllegalArgumentException.
     */
    public static DeviceProperty withJsonConvert(String json) {
        DeviceProperty p = new DeviceProperty();
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            throw new IllegalArgumentException("no status JSON: " + json, e);
        }
        p.uuid = o.optString("uuid", p.uuid);
        p.mac = o.optString("MAC", p.mac);
        p.ssid = o.optString("ssid", p.ssid);
        p.essid = o.optString("essid", p.essid);
        p.rssi = o.optString("RSSI", p.rssi);
        p.DeviceName = o.optString("DeviceName", p.DeviceName);
        p.GroupName = o.optString("GroupName", p.GroupName);
        p.project = o.optString("project", p.project);
        p.upnp_version = o.optString("upnp_version", p.upnp_version);
        p.upnp_uuid = o.optString("upnp_uuid", p.upnp_uuid);
        p.firmware = o.optString("firmware", p.firmware);
        p.release = o.optString("Release", p.release);
        p.build = o.optString("build", p.build);
        p.VersionUpdate = o.optString("VersionUpdate", p.VersionUpdate);
        // NewVer wins over new_version when both are sent.
        p.NewVer = o.optString("NewVer", o.optString("new_version", p.NewVer));
        p.mcu_ver = o.optString("mcu_ver", p.mcu_ver);
        p.mcu_ver_new = o.optString("mcu_ver_new", p.mcu_ver_new);
        p.alexa_ver = o.optString("alexa_ver", p.alexa_ver);
        p.security = o.optString("security", p.security);
        // securemode "0" is an open network, whatever psk says.
        p.psk = "0".equals(o.optString("securemode")) ? "" : o.optString("psk", p.psk);
        p.WifiChannel = o.optString("WifiChannel", p.WifiChannel);
        p.usb = o.optString("usb", p.usb);
        p.eth2 = o.optString("eth2", p.eth2);
        p.apcli0 = o.optString("apcli0", p.apcli0);
        if (o.has("uart_pass_port")) {
            p.uart_pass_port = o.optInt("uart_pass_port");
        }
        p.ModuleColor = o.optInt("ModuleColor", p.ModuleColor);
        p.netstat = o.optInt("netstat", p.netstat);
        p.update_check_count = o.optInt("update_check_count", p.update_check_count);
        p.internet = o.optInt("internet", p.internet);
        p.streams = hexField(o, "streams", p.streams);
        p.streamAll = hexField(o, "streams_all", p.streamAll);
        p.plm_support = hexField(o, "plm_support", p.plm_support);
        p.capability = hexField(o, "capability", p.capability);
        p.external = hexField(o, "external", p.external);
        return p;
    }

    private static int hexField(JSONObject o, String key, int defaultValue) {
        return o.has(key) ? (int) ByteUtils.parseHexLong(o.optString(key)) : defaultValue;
    }

    public boolean hasNewVersion() {
        return "1".equals(VersionUpdate);
    }

    public boolean isBuildBackup() {
        return "backup".equals(build);
    }

    /**
     * 1 means the speaker reaches the internet; 0 and -1 mean it does not.
     */
    public void setInternet(int internet) {
        this.internet = internet;
    }

    public boolean isInternetAccessed() {
        return internet == 1;
    }

    /**
     * Set once the user has answered the update offer for this speaker.
     */
    public void setCancelClick(boolean cancelClick) {
        this.cancelClick = cancelClick;
    }
}
