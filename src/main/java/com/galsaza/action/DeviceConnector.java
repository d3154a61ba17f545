/*
 * Builds commands that tell a device to join a Wi-Fi access point and sends them as HTTP GET
 * requests through HttpClient2. The network name and password are turned into bytes with the
 * platform default charset and sent as hex. In the methods that build WPA2 commands, the security
 * fields depend only on whether the password is empty. In connectMasterAp and connectMultiroomAp
 * the reply goes to a callback that only calls EmptyCallback. In connectWlanAp and
 * connectApWithHide the reply goes to the callback passed in.
 */
package com.galsaza.action;

import android.util.Log;

import com.galsaza.action.command.DeviceCommands;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.model.ApScanItem;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.http.CommonHeaders;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpClient2;

import config.AppConfig;

public class DeviceConnector {
    /**
     * The Wi-Fi name, channel and password come from masterDevice.devStatus, but the request goes
     * to hostDevice.
     */
    public static void connectMasterAp(DeviceItem hostDevice, DeviceItem masterDevice) {
        DeviceProperty deviceProperty = masterDevice.devStatus;
        String masterIp = hostDevice.IP;
        String ssid = deviceProperty.ssid;
        String ch = deviceProperty.WifiChannel;
        // toUpperCase forces uppercase hex letters. connectMultiroomAp leaves the bytesToHex
        // output in whatever case it returns.
        String ssid_hex = ByteUtils.bytesToHex(ssid.getBytes()).toUpperCase();
        String pwd = deviceProperty.psk;
        // An empty psk gives OPEN/NONE, and any other psk gives WPA2PSK/AES. A null psk throws a
        // NullPointerException here.
        String authType = pwd.length() == 0 ? "OPEN" : "WPA2PSK";
        String encry = pwd.length() == 0 ? "NONE" : "AES";
        String pwd_hex = ByteUtils.bytesToHex(pwd.getBytes()).toUpperCase();
        // For ssid "AB", channel "6" and an empty password, the result is
        // "ConnectMasterAp:ssid=4142:ch=6:auth=OPEN:encry=NONE:pwd=:chext=0".
        String cmd = "ConnectMasterAp:ssid=" + ssid_hex + ":ch=" + ch + ":auth=" + authType + ":encry=" + encry + ":pwd=" + pwd_hex + ":chext=0";
        String command;
        if (AppConfig.joinGroupMaster) {
            String eth2 = deviceProperty.eth2;
            String apcli0 = deviceProperty.apcli0;
            String uuid = deviceProperty.uuid;
            // The eth2, apcli0 and uuid values are joined straight onto the words "eth", "wifi"
            // and "uuid", with no separator between word and value.
            command = cmd + ":JoinGroupMaster:eth" + eth2 + ":wifi" + apcli0 + ":uuid" + uuid;
        } else {
            command = cmd;
        }
        //使用默认 Http 请求
        HttpClient2 hc = HttpClient2.getInstance(hostDevice);
        // The command is wrapped with prefixedCommand for this request. The other methods here use
        // appendCommand, rawCommand or connectHiddenAp, so each path depends on its own helper.
        command = DeviceCommands.prefixedCommand(hostDevice, command);
        DebugLog.logTagged("BRAND-UI", "connect ConnectMasterAp:");
        // Both overrides only call the base class, so the caller is not told whether the request
        // worked.
        hc.get(CommonHeaders.getDefaultHeaders(), command, new EmptyCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
            }
        });
    }

    /**
     * 多房间连接 AP
     *
     * @param hostDevice   被连接的设备（命令中使用其 IP）
     * @param slaveDevice  接收连接命令的从设备
     * @param masterDevice AP 信息
     */
    public static void connectMultiroomAp(DeviceItem hostDevice, DeviceItem slaveDevice, DeviceItem masterDevice) {
        String slaveIp = slaveDevice.IP;
        String masterIp = hostDevice.IP;
        DeviceProperty deviceProperty = masterDevice.devStatus;
        String ssid = deviceProperty.ssid;
        String ch = deviceProperty.WifiChannel;
        String ssid_hex = ByteUtils.bytesToHex(ssid.getBytes());
        String pwd = deviceProperty.psk;
        String authType = pwd.length() == 0 ? "OPEN" : "WPA2PSK";
        String encry = pwd.length() == 0 ? "NONE" : "AES";
        String pwd_hex = ByteUtils.bytesToHex(pwd.getBytes());
        // The host device's IP goes right after "multiroom:ConnnectAP:", then the same
        // access-point fields as connectMasterAp but with chext=1, and the command is sent to the
        // slave.
        String command = "multiroom:ConnnectAP:" + masterIp + ":ConnectMasterAp:ssid=" + ssid_hex + ":ch=" + ch + ":auth=" + authType +
                ":encry=" + encry + ":pwd=" + pwd_hex + ":chext=1";
        //使用默认 Http 请求
        HttpClient2 hc = HttpClient2.getInstance(slaveDevice);
        command = DeviceCommands.appendCommand(slaveDevice, command);
        DebugLog.logTagged("BRAND-UI", "connect multiroom:ConnnectAP ");
        hc.get(CommonHeaders.getDefaultHeaders(), command, new EmptyCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
            }
        });
    }

    /**
     * Unlike the other methods, this one puts the SSID into the command as plain text, not as hex.
     */
    public static void connectWlanAp(DeviceItem device, ApScanItem apScanItem, String pwd, EmptyCallback callback) {
        String ssid = apScanItem.ssid;
        // Joining with "" turns the channel into its decimal text, for example 11 becomes "11".
        String ch = ("" + apScanItem.channel);
        String authType = "OPEN";
        String encry = "NONE";
        String pwd_hex = "";
        // When the scan result has encryption "NONE", the given password is ignored and pwd stays
        // empty. Otherwise auth and encry are copied from the scan result. A null encry throws a
        // NullPointerException here.
        if (apScanItem.encry.equals("NONE")) {
            authType = "OPEN";
            encry = "NONE";
        } else {
            pwd_hex = ByteUtils.bytesToHex(pwd.getBytes());
            encry = apScanItem.encry;
            authType = apScanItem.auth;
        }
        String command = "wlanConnectApEx:ssid=" + ssid + ":ch=" + ch + ":auth=" + authType + ":encry=" + encry + ":pwd=" + pwd_hex +
                ":chext=1";
        HttpClient2 hc = HttpClient2.getInstance(device);
        command = DeviceCommands.rawCommand(device, command);
        DebugLog.logTagged("DIRECT_LINK", "connectAp wlanConnectAp:");
        hc.get(CommonHeaders.getDefaultHeaders(), command, callback);
    }

    public static void connectApWithHide(DeviceItem device, String ssid, String pwd, EmptyCallback callback) {
        String ssid_hex = ByteUtils.bytesToHex(ssid.getBytes());
        String cmd;
        // The password is hex-encoded and added after a colon only when it is not blank. A blank
        // password sends just the hex SSID after the prefix from connectHiddenAp.
        if (!StringUtils.isBlank(pwd)) {
            String pwd_hex = ByteUtils.bytesToHex(pwd.getBytes());
            cmd = DeviceCommands.connectHiddenAp(device) + ssid_hex + ":" + pwd_hex;
        } else {
            cmd = DeviceCommands.connectHiddenAp(device) + ssid_hex;
        }
        HttpClient2 hc = HttpClient2.getInstance(device);
        Log.i("BRAND-UI", "connectAp connectApWithHide:");
        hc.get(CommonHeaders.getDefaultHeaders(), cmd, callback);
    }
}
