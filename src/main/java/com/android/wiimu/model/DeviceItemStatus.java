package com.android.wiimu.model;

/**
 * A speaker's status as its HTTP API reports it (getStatusEx), filled by
 * {@link com.velraria.setup.util.DeviceStatusParser}.
 */
public class DeviceItemStatus {
    private String alexa_ver = "";
    private int alexaStatus;
    private String auth = "";
    private String build = "";
    private int cap1;
    private int capability;
    private int communication_port;
    private String date = "";
    private int device_status;
    private String deviceName = "";
    private String dueros_ver = "";
    private String encry = "";
    private String eth2 = "";
    private int external;
    private String firmware = "";
    private int group;
    private int group_prefer;
    private String groupName = "";
    private String hardware = "";
    private String hideSSID = "";
    private String iheartradio_new = "";
    private int internet;
    private int iotStatus;
    private String IP = "";
    private boolean iscommunication;
    private String language = "";
    private int languages;
    private String mac = "";
    private String master_uuid = "";
    private String mcu_ver = "";
    private String mcu_ver_new = "";
    private int mqtt_support;
    private int netstat;
    private String newVer = "";
    private int plm_support;
    private int preset_key;
    private String project = "";
    private String psk = "";
    private String region = "";
    private String release = "";
    private String rssi = "";
    private String securemode = "";
    private String security = "";
    private String SSID = "";
    private String sta_mac = "";
    private int streamAll;
    private String streamAllStr = "";
    private int streams;
    private String time = "";
    private String tvs_ver = "";
    private int tz;
    private int tz2;
    private int uart_pass_port;
    private String upnp_uuid = "";
    private String upnp_version = "";
    private String usb = "";
    private String uuid = "";
    private String versionUpdate = "";
    private String wifiChannel = "";

    public void setAlexa_ver(String alexa_ver) {
        this.alexa_ver = alexa_ver;
    }

    public void setAlexaStatus(int alexaStatus) {
        this.alexaStatus = alexaStatus;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public void setCap1(int cap1) {
        this.cap1 = cap1;
    }

    public void setCapability(int capability) {
        this.capability = capability;
    }

    public void setCommunication_port(int communication_port) {
        this.communication_port = communication_port;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDevice_status(int device_status) {
        this.device_status = device_status;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDueros_ver(String dueros_ver) {
        this.dueros_ver = dueros_ver;
    }

    public void setEncry(String encry) {
        this.encry = encry;
    }

    public void setEth2(String eth2) {
        this.eth2 = eth2;
    }

    public void setExternal(int external) {
        this.external = external;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setGroup_prefer(int group_prefer) {
        this.group_prefer = group_prefer;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setHideSSID(String hideSSID) {
        this.hideSSID = hideSSID;
    }

    public void setIheartradio_new(String iheartradio_new) {
        this.iheartradio_new = iheartradio_new;
    }

    public void setInternet(int internet) {
        this.internet = internet;
    }

    public void setIotStatus(int iotStatus) {
        this.iotStatus = iotStatus;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    public String getIP() {
        return this.IP;
    }

    public void setIscommunication(boolean iscommunication) {
        this.iscommunication = iscommunication;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLanguages(int languages) {
        this.languages = languages;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return this.mac;
    }

    public void setMaster_uuid(String master_uuid) {
        this.master_uuid = master_uuid;
    }

    public String getMcu_ver() {
        return mcu_ver;
    }

    public void setMcu_ver(String mcu_ver) {
        this.mcu_ver = mcu_ver;
    }

    public void setMcu_ver_new(String mcu_ver_new) {
        this.mcu_ver_new = mcu_ver_new;
    }

    public String getMcu_ver_new() {
        return this.mcu_ver_new;
    }

    public void setMqtt_support(int mqtt_support) {
        this.mqtt_support = mqtt_support;
    }

    public void setNetstat(int netstat) {
        this.netstat = netstat;
    }

    public void setNewVer(String newVer) {
        this.newVer = newVer;
    }

    public String getNewVer() {
        return this.newVer;
    }

    public void setPlm_support(int plm_support) {
        this.plm_support = plm_support;
    }

    public int getPreset_key() {
        return preset_key;
    }

    public void setPreset_key(int preset_key) {
        this.preset_key = preset_key;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setPsk(String psk) {
        this.psk = psk;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public String getSecuremode() {
        return securemode;
    }

    public void setSecuremode(String securemode) {
        this.securemode = securemode;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public String getSecurity() {
        return this.security;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public void setSta_mac(String sta_mac) {
        this.sta_mac = sta_mac;
    }

    public int getStreamAll() {
        return streamAll;
    }

    public void setStreamAll(int streamAll) {
        this.streamAll = streamAll;
    }

    public void setStreamAllStr(String streamAllStr) {
        this.streamAllStr = streamAllStr;
    }

    public void setStreams(int streams) {
        this.streams = streams;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTvs_ver(String tvs_ver) {
        this.tvs_ver = tvs_ver;
    }

    public void setTz(int tz) {
        this.tz = tz;
    }

    public void setTz2(int tz2) {
        this.tz2 = tz2;
    }

    public void setUart_pass_port(int uart_pass_port) {
        this.uart_pass_port = uart_pass_port;
    }

    public void setUpnp_uuid(String upnp_uuid) {
        this.upnp_uuid = upnp_uuid;
    }

    public void setUpnp_version(String upnp_version) {
        this.upnp_version = upnp_version;
    }

    public void setUsb(String usb) {
        this.usb = usb;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersionUpdate(String versionUpdate) {
        this.versionUpdate = versionUpdate;
    }

    public void setWifiChannel(String wifiChannel) {
        this.wifiChannel = wifiChannel;
    }
}
