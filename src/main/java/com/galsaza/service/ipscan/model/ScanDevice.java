/*
 * Holds what a scan learned about one device: IP address, UPnP UUID, a second UUID and an optional
 * MAC. The three-argument constructor leaves the MAC null, and the setters let a probe overwrite
 * values with what the device later reports.
 */
package com.galsaza.service.ipscan.model;

public class ScanDevice
{
    private String ip;
    private String mac;
    private String upnpUuid;
    private String uuid;

    public ScanDevice(String ip, String upnpUuid,String uuid){
        this.ip = ip;
        this.upnpUuid = upnpUuid;
        this.uuid = uuid;
    }


    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUpnpUuid() {
        return upnpUuid;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setUpnpUuid(String upnpUuid) {
        this.upnpUuid = upnpUuid;
    }

    @Override
    public String toString() {
        // Joins only ip, upnpUuid and uuid with '@', so the MAC never appears here; a null field
        // prints as "null".
        return ip+'@'+upnpUuid+'@'+uuid;
    }

    public ScanDevice(String ip, String upnpUuid,String uuid,String mac){
        this.ip = ip;
        this.upnpUuid = upnpUuid;
        this.uuid = uuid;
        this.mac = mac;
    }


}
