/*
 * Parses JSON into an instance of the given class with a new Gson per call; on a parse error it
 * logs at debug level under tag "g" and returns null.
 */
package com.galsaza.utils;

import android.util.Log;

import com.google.gson.Gson;

/** convert String to given type bean
 */
public class GsonUtils {
    private static String logTag = "g";

    public static <T> T fromJson(String json, Class<T> classOfT){
        T mTemclass = null;
        Gson gson = new Gson();
        try {
            mTemclass = gson.fromJson(json, classOfT);
        } catch (Exception e) {
            Log.d(logTag, "GsonUtil --> parseJsonToBean(): error: " + e.getMessage());
        }

        return mTemclass;
    }
}
