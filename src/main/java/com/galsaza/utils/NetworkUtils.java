package com.galsaza.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The phone's network state and its own address.
 */
public class NetworkUtils {

    /** The Wi-Fi connection, or null when there is no Wi-Fi service or no connection. */
    public static WifiInfo getConnectionInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /**
     * The phone's IPv4 address as text: the Wi-Fi address when there is one, else the first
     * non-loopback IPv4 address of any interface, else "127.0.0.1".
     */
    public static String getLocalIpAddress(Context context) {
        WifiInfo info = context == null ? null : getConnectionInfo(context);
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip != 0) {
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces readable
        }
        return "127.0.0.1";
    }

    /** Same as {@link #getLocalIpAddress(Context)}. */
    public static String getLocalIp(Context context) {
        return getLocalIpAddress(context);
    }

    /** Same as {@link #getLocalIpAddress(Context)}. */
    public static String getLocalAddress(Context context) {
        return getLocalIpAddress(context);
    }

    /** True when the active network is connected. */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Same as {@link #isNetworkConnected(Context)}. */
    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }
}
