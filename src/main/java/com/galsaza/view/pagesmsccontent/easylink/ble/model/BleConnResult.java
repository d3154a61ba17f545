/*
 * Carries the IP and UUID from a successful BLE connect result; both stay null until set.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble.model;

public class BleConnResult {
    private String ip;
    private String uuid;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
