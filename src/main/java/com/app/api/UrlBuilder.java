package com.app.api;

import com.zentalia.network.HttpClient2;

/**
 * The speaker's firmware-update commands.
 */
public class UrlBuilder {

    /**
     * Asks the speaker to download and install the firmware its update server offers.
     */
    public static String buildUpdateUrl(ConnectionInfo info) {
        return HttpClient2.buildBaseUrl(info) + "getMvRemoteUpdateStart";
    }

    /**
     * The update's state; the speaker answers {"status":n,"progress":n}.
     */
    public static String buildStatusUrl(ConnectionInfo info) {
        return HttpClient2.buildBaseUrl(info) + "getMvRomDownloadV2Status";
    }
}
