// Stand-in of the vendor smart-config SDK (sends a Wi-Fi password to speakers in setup mode), written from its caller.
package com.wiimu.util;

import android.content.Context;

/**
 * The real SDK encodes the password into the lengths of multicast packets for a speaker in setup
 * mode to pick up. No stand-in speaker listens for that, so this one keeps what it was asked to
 * send, for a test to read.
 */
public class EZLink {

    private static volatile String lastPassword;
    private static volatile int linkCount;

    public static void startLink(Context context, String password) {
        lastPassword = password;
        linkCount++;
    }

    /** The password of the last startLink, or null. */
    public static String getLastPassword() {
        return lastPassword;
    }

    /** How many times startLink was called. */
    public static int getLinkCount() {
        return linkCount;
    }
}
