/*
 * Builds request URLs for the speaker's HTTP command interface. Most methods append a command name
 * and its colon-separated arguments, passed through as given, to HttpClient2's base URL for a
 * device. debugInfoUrl and statusExUrl instead build the whole URL from a bare IP address, and
 * sysLogUrl points at a file on the device rather than a command. sendSilenceUpgrade is the only
 * method that sends a request.
 */
package com.galsaza.action.command;

import com.galsaza.model.DeviceItem;
import com.galsaza.utils.http.HttpClient2;

public class DeviceCommands {
    public static String debugInfoUrl(String ipAdress, boolean useSsl) {
        // See if we should use SSL
        String uri = useSsl ? "https://" : "http://";
        uri += ipAdress + "/httpapi.asp?command=" + "getDebugInfo";
        return uri;
    }

    /**
     * Has the same shape as debugInfoUrl but ends with getStatusEx.
     */
    public static String statusExUrl(String ipAdress, boolean useSsl) {
        // See if we should use SSL
        String uri = useSsl ? "https://" : "http://";
        uri += ipAdress + "/httpapi.asp?command=" + "getStatusEx";
        return uri;
    }

    // url command without wrapper
    public static String rawCommand(DeviceItem device, String command) {
        // The command is appended as given, so it must already hold its name and any
        // colon-separated arguments.
        return HttpClient2.getBaseUrl(device) + command;
    }

    // url command without wrapper
    public static String prefixedCommand(DeviceItem device, String command) {
        // Builds the same string as rawCommand.
        return HttpClient2.getBaseUrl(device) + command;
    }

    // url command without wrapper
    public static String appendCommand(DeviceItem device, String command) {
        return HttpClient2.getBaseUrl(device) + command;
    }

    public static String setSoundPrompt(DeviceItem item, String state) {
        return HttpClient2.getBaseUrl(item) + "setSoundPrompt:" + state;
    }

    public static String getSoundPrompt(DeviceItem item) {
        return HttpClient2.getBaseUrl(item) + "getSoundPrompt";
    }

    public static String sysLogUrl(DeviceItem item) {
        // Unlike debugInfoUrl, the scheme comes from HttpClient2.isHttps for the item and the host
        // is item.IP. The path names a plain file, not an httpapi command.
        String uri = HttpClient2.isHttps(item) ? "https://" : "http://";
        uri += item.IP + "/data/sys.log";
        return uri;
    }

    public static String getStatusEx(DeviceItem item) {
        return HttpClient2.getBaseUrl(item) + "getStatusEx";
    }

    public static String getStatusExForIp(DeviceItem item, String slaveIp) {
        return HttpClient2.getBaseUrl(item) + "getStatusEx:ip:" + slaveIp;
    }

    public static String getSyslogForIp(DeviceItem item, String slaveIp) {

        return HttpClient2.getBaseUrl(item) + "getsyslog:ip:" + slaveIp;
    }

    public static String getSyslog(DeviceItem item) {
        return HttpClient2.getBaseUrl(item) + "getsyslog";
    }

    public static String getNetwork(DeviceItem item) {
        return HttpClient2.getBaseUrl(item) + "getNetwork";
    }

    public static String getSlaveList(DeviceItem preferDevice) {
        // Group commands go to preferDevice, while the slave commands below name the target slave
        // by IP.
        return HttpClient2.getBaseUrl(preferDevice) + "multiroom:getSlaveList";
    }

    public static String kickoutSlave(DeviceItem preferDevice, String slaveIp) {
        return HttpClient2.getBaseUrl(preferDevice) + "multiroom:SlaveKickout:" + slaveIp;
    }

    public static String unmaskSlave(DeviceItem item, String slaveIp) {
        return HttpClient2.getBaseUrl(item) + "multiroom:SlaveUnMask:" + slaveIp;
    }

    public static String maskSlave(DeviceItem device, String slaveIp) {
        return HttpClient2.getBaseUrl(device) + "multiroom:SlaveMask:" + slaveIp;
    }

    public static String setSilenceUpdateTime(DeviceItem item) {
        // The URL ends with a colon and is incomplete on its own; sendSilenceUpgrade appends the
        // start and end.
        return HttpClient2.getBaseUrl(item) + "setMvRemoteSilenceUpdateTime:";
    }

    public static String setSwitchMode(DeviceItem item, String switchMode) {
        String command = "setPlayerCmd:switchmode:" + switchMode;
        return HttpClient2.getBaseUrl(item) + command;
    }

    public static String getUpdateServer(DeviceItem device) {
        return HttpClient2.getBaseUrl(device) + "GetUpdateServer";
    }

    public static String setUpdateServer(DeviceItem item, String server) {
        return HttpClient2.getBaseUrl(item) + "SetUpdateServer:" + server;
    }

    public static String checkAccessPin(DeviceItem device) {
        return HttpClient2.getBaseUrl(device) + "checkAccessPIN";
    }

    public static String setDeviceName(DeviceItem item, String boxName) {
        return HttpClient2.getBaseUrl(item) + "setDeviceName:" + boxName;
    }

    public static String connectHiddenAp(DeviceItem device) {
        return HttpClient2.getBaseUrl(device) + "wlanConnectHideApEx:";
    }

    public static String setAccessPin(DeviceItem device, String pin) {
        // The PIN is wrapped in JSON, so "1234" gives setAccessPIN:{"PIN":"1234"}.
        String pinCommand = "setAccessPIN:{\"PIN\":\"" + pin + "\"}";
        return HttpClient2.getBaseUrl(device) + pinCommand;
    }

    public static String getWlanApList(DeviceItem device) {
        return HttpClient2.getBaseUrl(device) + "wlanGetApListEx";
    }

    public static String restoreDefault(DeviceItem device) {
        return HttpClient2.getBaseUrl(device) + "restoreToDefault";
    }

    public static String fetchUpdateServer(DeviceItem device) {
        // Builds the same string as getUpdateServer.
        return HttpClient2.getBaseUrl(device) + "GetUpdateServer";
    }

    public static String setHexDeviceName(DeviceItem device, String hex) {
        return HttpClient2.getBaseUrl(device) + "setHexDeviceName:" + hex;
    }

    public static String setSlaveDeviceName(DeviceItem device, String ip, String name) {
        return HttpClient2.getBaseUrl(device) + "multiroom:SlaveDeviceName:" + ip + ":" + name;
    }

    public static String setSlaveChannel(DeviceItem device, String ip, int channel) {
        return HttpClient2.getBaseUrl(device) + "multiroom:SlaveChannel:" + ip + ":" + channel;
    }

    public static String setSlaveVolume(DeviceItem device, String ip, int vol) {
        return HttpClient2.getBaseUrl(device) + "multiroom:SlaveVolume:" + ip + ":" + vol;
    }

    /**
     * Sends the window, start and end as "h:m", in which the speaker may update itself silently.
     */
    public static void sendSilenceUpgrade(DeviceItem item, String start, String end, HttpClient2.ResponseCallback callback) {
        // A start of "2:0" and an end of "4:30" give "setMvRemoteSilenceUpdateTime:2:0:4:30", and
        // the reply goes to callback.
        HttpClient2.getInstance(item).get(setSilenceUpdateTime(item) + start + ":" + end, callback);
    }
}
