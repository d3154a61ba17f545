package com.bravevan.library.smartlinkver2.utils.net;

/**
 * Network address helpers of the smart-link library.
 */
public class NetUtils {

    /**
     * Formats an IPv4 address held as WifiInfo gives it (lowest byte first) as dotted text.
     */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
