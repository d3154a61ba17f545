package com.galsaza.utils.wificonfig;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins a scanned Wi-Fi network (the speaker's own access point during setup).
 */
public class WifiConfigHelper {

    /**
     * Adds a configuration for result with password and the given {@link Security} code, enables
     * it alone and reconnects. False when the network can't be added or enabled.
     */
    public static boolean connect(Context context, WifiManager wifiManager, ScanResult result, String password, int security) {
        if (wifiManager == null || result == null) {
            return false;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + result.SSID + "\"";
        config.BSSID = result.BSSID;
        String pwd = password == null ? "" : password;
        switch (security) {
            case Security.WEP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.wepKeys[0] = pwd.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}") ? pwd : "\"" + pwd + "\"";
                config.wepTxKeyIndex = 0;
                break;
            case Security.EAP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                config.enterpriseConfig.setPassword(pwd);
                break;
            case Security.PSK:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = pwd.matches("[0-9A-Fa-f]{64}") ? pwd : "\"" + pwd + "\"";
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        int networkId = wifiManager.addNetwork(config);
        if (networkId == -1) {
            return false;
        }
        if (!wifiManager.enableNetwork(networkId, true)) {
            return false;
        }
        return wifiManager.reconnect();
    }

    /** Security codes of a scanned network, as text for {@link #getSecurity(ScanResult)}. */
    public static class Security {
        public static final int OPEN = 0;
        public static final int WEP = 1;
        public static final int PSK = 2;
        public static final int EAP = 3;

        /** "0" open, "1" WEP, "2" WPA/WPA2/WPA3 personal, "3" enterprise, from capabilities. */
        public static String getSecurity(ScanResult result) {
            String cap = result == null || result.capabilities == null ? "" : result.capabilities;
            if (cap.contains("EAP")) {
                return String.valueOf(EAP);
            }
            if (cap.contains("PSK") || cap.contains("SAE")) {
                return String.valueOf(PSK);
            }
            if (cap.contains("WEP")) {
                return String.valueOf(WEP);
            }
            return String.valueOf(OPEN);
        }
    }
}
