/*
 * Lazily created shared TLS client, picked by HttpClient2 for devices reporting "https/2.0", which
 * gives SslHttpClient its own keystore asset name and a password taken from the native library.
 */
package com.galsaza.utils.http;

import com.galsaza.ndk.WiimuNDK;

public class NewSslHttpClient extends SslHttpClient {
    private static NewSslHttpClient instance = null;

    private NewSslHttpClient() {
    }

    /**
     * Synchronized so concurrent first calls build one instance. Building loads the keystore; if
     * it throws, instance stays null and the next call tries again.
     */
    public static synchronized NewSslHttpClient getInstance() {
        if (null == instance) {
            instance = new NewSslHttpClient();
        }
        return instance;
    }

    @Override
    protected String getCertPassword() {
        return new WiimuNDK().securityPwd1();
    }

    @Override
    protected String getCertAssetName() {
        return "certificate_new";
    }
}
