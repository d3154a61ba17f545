/*
 * Lazily created shared TLS client, picked for devices reporting "https" or when HTTPS is forced,
 * which gives SslHttpClient its keystore asset name and a native-library password.
 */
package com.galsaza.utils.http;

import com.galsaza.ndk.WiimuNDK;

public class OldSslHttpClient extends SslHttpClient {

    private static OldSslHttpClient instance = null;

    private OldSslHttpClient() {
    }

    /**
     * Synchronized so concurrent first calls build one instance. If the keystore load fails the
     * constructor throws, instance stays null and a later call retries.
     */
    public static synchronized OldSslHttpClient getInstance() {
        if (null == instance) {
            instance = new OldSslHttpClient();
        }
        return instance;
    }

    @Override
    protected String getCertPassword() {
        return new WiimuNDK().securityPwd();
    }

    @Override
    protected String getCertAssetName() {
        return "certificate_old";
    }
}
