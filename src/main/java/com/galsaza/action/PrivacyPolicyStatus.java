/*
 * Keeps the user's agreement to the privacy policy in the "privacy_policy_status" preferences
 * file. The static methods pass their calls to a nested holder class, whose preferences field is
 * set the first time the holder is used. That first use reads WAApplication.instance, so the
 * application must be created before either method runs.
 */
package com.galsaza.action;

import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

import java.io.Serializable;

/***********************************************************
 *
 *<PrivacyPolicy Model>
 *@ClassName : PrivacyPolicyStatus
 *
 ***********************************************************/
public class PrivacyPolicyStatus implements Serializable {

    /***********************************************************
     *Description :获取PrivacyPolicy是否已同意
     *@return 是否已同意
     ***********************************************************/
    public static boolean getPrivacyPolicyStatus() {
        return PolicyHolder.readAgreed();
    }

    /***********************************************************
     *Description :保存PrivacyPolicy同意状态
     *@param model 是否已同意
     ***********************************************************/
    public static void savePrivacyPolicyStatus(boolean model) {
        PolicyHolder.writeAgreed(model);
    }

    // -- static holder class: prefs are loaded on first use
    private static class PolicyHolder {
        /**
         * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
         */
        static final SharedPreferences prefs =
                WAApplication.instance.getSharedPreferences(
                        "privacy_policy_status", 0);

        public static boolean readAgreed() {
            // A value that was never saved reads as false, so a user is treated as not having
            // agreed until true is saved.
            return prefs.getBoolean("has_agree", false);
        }

        public static void writeAgreed(boolean agreed) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("has_agree", agreed);

            // commit writes to storage on the calling thread before returning; its boolean result
            // is ignored here.
            editor.commit();
        }
    }
}
