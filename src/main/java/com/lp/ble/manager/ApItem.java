package com.lp.ble.manager;

/**
 * A network the speaker sees: ssid in hex as the speaker sends it, displaySSID as text.
 */
public class ApItem {
    private String ssid;
    private String displaySSID;
    private String auth;
    private String encry;

    public String getSsid() {
        return ssid;
    }

    public String getDisplaySSID() {
        return displaySSID;
    }

    public void setDisplaySSID(String displaySSID) {
        this.displaySSID = displaySSID;
    }

    public String getAuth() {
        return auth;
    }

    public String getEncry() {
        return encry;
    }
}
