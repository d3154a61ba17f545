/*
 * Reads the current Wi-Fi connection through the application instance, converts signal dBm to a
 * percentage, and recognises a device's own network by its SSID text or BSSID prefix. Four alias
 * methods all return isDeviceNetwork.
 */
package com.galsaza.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.galsaza.app.WAApplication;

public class WifiUtils {

    /**
     * Forwards to getConnectionInfo2, which uses WAApplication.instance, so the application must
     * exist.
     */
    public static WifiInfo getConnectionInfo(){
        return getConnectionInfo2();
    }

    public static WifiInfo getConnectionInfo2(){
        WifiManager wm = (WifiManager) WAApplication.instance.getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo();
    }

    /***
     * Calculate the signal strength to an integer using non-linear function.
     *
     * @param dBm
     *            -50: 100% -80: 24% -90: 0%
     * @return 0-100%
     */
    public static int signalLevelToPercent(String dBm) {
        // Empty input gives 0; non-numeric input makes parseInt throw NumberFormatException.
        if (dBm.isEmpty()) {
            return 0;
        }
        int percent = 0;
        int value = Integer.parseInt(dBm);

        if (value >= -50) {
            percent = 100;
        } else if (value >= -80) {
            // [-80,-50), 24% - 99%
            value += 80;
            // e.g. -65 dBm: 15 * 26 / 10 + 24 = 63 with integer division; -51 dBm gives 99.
            percent = value * 26 / 10 + 24;
        } else if (value >= -90) {
            // [-90,-80), 0% - 23%
            value += 90;
            // e.g. -85 dBm: 5 * 26 / 10 = 13.
            percent = value * 26 / 10 + 0;
        } else {
            percent = 0;
        }
        return percent;
    }

    public static boolean isWifiConnected(){
        ConnectivityManager cm = (ConnectivityManager) WAApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks the Wi-Fi network's own state, not which network is active.
        if(cm == null) return false;
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return activeNetwork.getState() == NetworkInfo.State.CONNECTED;
    }

    public static boolean isSpeakerNetwork(){ return isDeviceNetwork(); }

    public static boolean isConnectedToDeviceAp(){ return isDeviceNetwork(); }

    public static boolean isDeviceHotspotConnected(){ return isDeviceNetwork(); }

    public static boolean isOnDeviceHotspot(){ return isDeviceNetwork(); }

    public static boolean isDeviceNetwork(){
        boolean bSupport = false;
        WifiInfo wifiInfo = getConnectionInfo2();
        if(wifiInfo != null){
            String strBssid = wifiInfo.getBSSID();
            String strName = wifiInfo.getSSID();
            // The SSID match is case-insensitive and may occur anywhere in the name; the SSID must
            // be non-null.
            if(strName.toUpperCase().contains("HK_Allure".toUpperCase())
                    || strName.toUpperCase().contains("Marshall".toUpperCase())
                    || strName.toUpperCase().contains("Astra".toUpperCase())
                    || strName.toUpperCase().contains("Uxbridge".toUpperCase())){
                bSupport = true;
            }else if(strBssid != null
                    && (strBssid.startsWith("00:22:6c")
                    || strBssid.startsWith("00:25:92")
                    || strBssid.startsWith("0:22:6c")
                    || strBssid.startsWith("0:25:92"))){
                // BSSID prefixes are listed both with and without the leading zero of the first
                // octet, and this check is case-sensitive.
                bSupport = true;
            }
        }
        return bSupport;
    }


    public static String stripQuotes(String text) {
        String quote = "\"";
        String result = text;
        if (result == null) return null;
        // Removes at most one leading and one trailing quote: a value wrapped in double quotes
        // loses them, a lone quote becomes an empty string, and null returns null.
        if (result.startsWith(quote))
            result = result.substring(1);
        if (result.endsWith(quote))
            result = result.substring(0, result.length()-1);
        return result;
    }
}
