/*
 * Reads the access_key and security_key string resources through the running application's
 * resources, looking each value up again on every call.
 */
package com.galsaza.action.alexa;

import com.galsaza.app.WAApplication;
import com.zoundindustries.marshallvoice.R;

public class AlexaCredentials {
   public static String getAccessKey(){
       return WAApplication.instance.getResources().getString(R.string.access_key);
   }

    public static String getSecurityKey(){
        return WAApplication.instance.getResources().getString(R.string.security_key);
    }
}
