/*
 * Saves and looks up Wi-Fi passwords in a private SharedPreferences file named wifipwd, keyed by
 * SSID. commit writes synchronously, and getPassword returns null for an SSID that was never
 * saved.
 */
package com.draverio.db;

import android.content.Context;
import android.content.SharedPreferences;

public class WifiPasswordStore {

    SharedPreferences   preferences;
    public WifiPasswordStore(Context context) {
        preferences =  context.getSharedPreferences("wifipwd", 0);
    }

    public void savePassword(String ssid, String password) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ssid, password);
        editor.commit();
    }

    public String getPassword(String ssid) {
        return preferences.getString(ssid, null);
    }
}
