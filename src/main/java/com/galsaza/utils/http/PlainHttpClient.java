/*
 * Lazily created shared instance of the base client, with its fixed timeouts, returned for devices
 * not using HTTPS.
 */
package com.galsaza.utils.http;

public class PlainHttpClient extends HttpClient2 {

    private static PlainHttpClient instance = null;

    private PlainHttpClient() {
    }

    public static synchronized PlainHttpClient getInstance() {
        if (null == instance) {
            instance = new PlainHttpClient();
        }
        return instance;
    }
}
