// Stand-in of the vendor BLE SDK, written from its callers.
package com.bleconfig.sdk.util;

import com.google.gson.Gson;

/**
 * JSON to objects by field name (Gson).
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    /** Throws Gson's JsonSyntaxException on malformed text. */
    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
