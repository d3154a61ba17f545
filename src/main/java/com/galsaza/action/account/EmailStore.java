/*
 * Keeps one registration email in a private SharedPreferences file, reached through a lazily
 * created singleton. getEmail and setEmail forward to the nested EmailPrefs helper, which looks up
 * the preferences through WAApplication.instance on every call, so the stored value is always read
 * fresh.
 */
package com.galsaza.action.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

/**
 * 用户已经输入注册所用的邮箱
 *
 */
public class EmailStore {
    private static EmailStore instance;

    private EmailStore(){}

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static EmailStore getInstance() {
        if (null == instance) {
            instance = new EmailStore();
        }

        return instance;
    }

    public String getEmail() {
        String item = EmailPrefs.readEmail();
        return item;
    }

    public void setEmail(String item) {
        EmailPrefs.writeEmail(item);
    }

    private static class EmailPrefs {
        private static SharedPreferences mSharedPreferences;
        public final static String SHARE_PREFERENCES_NAME_EMAIL = "Marshall_Email_share";
        public final static String SHARE_SETTINGS_NAME_EMAIL = "Marshall_Email";

        public static String readEmail() {
            mSharedPreferences = WAApplication.instance.getSharedPreferences(
                    SHARE_PREFERENCES_NAME_EMAIL, Context.MODE_PRIVATE);
            // Returns an empty string when no email has been saved yet.
            return mSharedPreferences.getString(SHARE_SETTINGS_NAME_EMAIL, "");
        }

        public static void writeEmail(String item) {
            mSharedPreferences = WAApplication.instance.getSharedPreferences(
                    SHARE_PREFERENCES_NAME_EMAIL, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSharedPreferences.edit();
            // clear() removes every key in this preferences file before the put, so the file only
            // ever holds the email entry.
            mEditor.clear();
            mEditor.putString(SHARE_SETTINGS_NAME_EMAIL, item);
            // commit() writes synchronously and returns only after the write finishes.
            mEditor.commit(); //commit to the xml file under the system folder|data\data\package name\
        }
    }
}
