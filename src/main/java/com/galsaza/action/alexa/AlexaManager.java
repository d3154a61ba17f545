/*
 * Drives Alexa sign-in for a speaker and forwards its single Alexa commands. fetchProfile asks the
 * device for its Alexa client profile over HTTP and fills an AlexaProfileInfo, and prepareProfile
 * sets that profile's redirect URL. exchangeAuthCode reads the client id, secret and URL from that
 * profile, posts an authorization code to the sign-in token URL and returns an AlexaLoginStatus,
 * and setAccessToken passes tokens to the device. getUserInfo goes through the device's DLNA
 * session instead of HTTP. The other methods hand the caller's callback straight to HttpClient2
 * with a command from AlexaCommands.
 */
package com.galsaza.action.alexa;

import android.util.Log;

import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaLoginStatus;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.service.DeviceSessionPool;
import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.callback.DeviceStatusCallback;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpClient2;
import com.galsaza.utils.http.HttpResult;
import com.galsaza.utils.http.PlainHttpClient;
import config.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlexaManager {

    public static void logOut(DeviceItem device, final EmptyCallback callback) {
        HttpClient2.getInstance(device).get(AlexaCommands.alexaLogOutCommand(device), callback);
    }

    /**
     * Must run before exchangeAuthCode, which decodes profile.url as the redirect_uri. In a beta
     * configuration the name "Speaker" becomes "Speaker_BETA", and each further call on the same
     * profile appends the suffix again.
     */
    public static void prepareProfile(AlexaProfileInfo profile) {
        if (profile == null) {
            return;
        }
        profile.url = AppConfig.alexaRedirectUrl;
        if (AppConfig.beta) {
            profile.name += "_BETA";
        }
    }

    /**
     * On any non-null reply the caller gets onSuccess with a profile whose dsn is the device's
     * status uuid, even when the reply is "unknown command", "Failed" or not JSON. Name, client id
     * and secret are filled, and prepareProfile applied, only when all three keys are present, so
     * callers must check those fields rather than rely on onSuccess alone.
     */
    public static void fetchProfile(final DeviceItem device, final EmptyCallback callback) {
        HttpClient2.getInstance(device).get(AlexaCommands.getAlexaProfileCommand(device), new EmptyCallback() {
            @Override
            public void onSuccess(Object value) {
                // A null value goes to this callback's own onFailure, so the caller gets a
                // failure and no profile.
                if (value == null) {
                    onFailure(new Exception("err"));
                    return;
                }
                HttpResult result = (HttpResult) value;

                AlexaProfileInfo profile = new AlexaProfileInfo();

                String str = result.message;
                Log.i("AMAZON_ALEXA", "getAlexaProfile   onSuccess  : " + str);
                profile.dsn = device.devStatus.uuid;

                // The device answers plain text for commands it rejects, so these two strings are
                // filtered out before JSON parsing.
                if (str != null && !str.equals("unknown command") && !str.equals("Failed")) {
                    try {
                        JSONObject jsonObj = new JSONObject(str);
                        if (jsonObj.has("name")
                                && jsonObj.has("client_id")
                                && jsonObj.has("client_secret")) {
                            profile.name = jsonObj.getString("name");
                            profile.client_id = jsonObj.getString("client_id");
                            profile.client_secert = jsonObj.getString("client_secret");
                            prepareProfile(profile);
                        }
                    } catch (JSONException e) {
                        // A parse error is only logged, and the caller still receives the profile
                        // with just its dsn set.
                        e.printStackTrace();
                    }
                }
                if (callback != null)
                    callback.onSuccess(profile);
            }

            @Override
            public void onFailure(Exception arg0) {
                // This path also covers a null reply, which arrives here as an exception with the
                // message "err".
                Log.i("AMAZON_ALEXA", "getAlexaProfile   onFailure  : " + arg0.getMessage());
                if (callback != null)
                    callback.onFailure(arg0);
            }
        });
    }

    /**
     * Returns without calling the callback when profile is null. It builds the form fields of an
     * OAuth authorization-code grant from the code and the profile, then posts them with explicit
     * Host and content-type headers to AppConfig.signInTokenUrl through PlainHttpClient. The
     * method is synchronized on the AlexaManager class.
     */
    public static synchronized void exchangeAuthCode(AlexaProfileInfo profile, String code, final TokenCallback callback) {
        if (profile == null)
            return;
        List<HttpClient2.NameValuePair> headers = new ArrayList<>();
        headers.add(new HttpClient2.NameValuePair("Host", "api.amazon.com"));
        headers.add(new HttpClient2.NameValuePair("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"));
        List<HttpClient2.NameValuePair> entity = new ArrayList<>();
        entity.add(new HttpClient2.NameValuePair("grant_type", "authorization_code"));
        entity.add(new HttpClient2.NameValuePair("code", code));
        entity.add(new HttpClient2.NameValuePair("client_id", profile.client_id));
        entity.add(new HttpClient2.NameValuePair("client_secret", profile.client_secert));
        try {
            // The profile's URL is URL-decoded once before being sent as redirect_uri. If decoding
            // throws the encoding exception, the pair is left out and the post still goes ahead.
            String redirect = URLDecoder.decode(profile.url, "UTF-8");
            entity.add(new HttpClient2.NameValuePair("redirect_uri", redirect));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        PlainHttpClient.getInstance().postForm(AppConfig.signInTokenUrl, new EmptyCallback() {
            @Override
            public void onFailure(Exception arg0) {
                if (callback != null) {
                    // Code -1001 marks a failed token request or a null reply.
                    callback.onTokenError(-1001, arg0);
                }
            }

            @Override
            public void onSuccess(Object value) {
                if (value == null) {
                    onFailure(new Exception("err"));
                    return;
                }
                HttpResult result = (HttpResult) value;
                String json = result.message;
                // onTokenReceived runs from finally even when the JSON does not parse. Absent
                // fields stay unset; tokenKey is set only together with accessToken.
                AlexaLoginStatus status = new AlexaLoginStatus();
                try {
                    JSONObject o = new JSONObject(json);
                    if (o.has("access_token")) {
                        status.tokenKey = "access_token";
                        status.accessToken = o.getString(status.tokenKey);
                    }
                    if (o.has("refresh_token")) {
                        status.refreshToken = o.getString("refresh_token");
                    }
                    if (o.has("token_type")) {
                        status.tokenType = o.getString("token_type");
                    }
                    if (o.has("expires_in")) {
                        // getString returns a numeric value as its text, so 3600 is stored as
                        // "3600".
                        status.expiresIn = o.getString("expires_in");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (callback != null)
                        callback.onTokenReceived(status);
                }
            }
        }, headers, entity);
    }

    /**
     * Like getAsrStatus, this passes the raw reply to the callback without parsing it.
     */
    public static void getLanguage(DeviceItem device, EmptyCallback callback) {
        HttpClient2.getInstance(device).get(AlexaCommands.alexaGetLanguageCommand(device), callback);
    }

    public static void getAsrStatus(DeviceItem device, EmptyCallback callback) {
        HttpClient2.getInstance(device).get(AlexaCommands.getAsrStatusCommand(device), callback);
    }


    /**
     * Sends cmd through the DLNA session for device.uuid rather than over HTTP. A null device
     * returns silently with no callback. A missing session reports -300, and a failed command
     * reports -301 with a fixed message, with the original error only logged.
     */
    public static void getUserInfo(DeviceItem device, String cmd, final TokenCallback callback) {
        if (device == null) return;
        DlnaDeviceSession service = DeviceSessionPool.getInstance().getSession(device.uuid);
        if (service == null) {
            if (callback != null)
                callback.onTokenError(-300, new Exception("dlna service is null"));
            return;
        }

        service.sendCommand(cmd, new DeviceStatusCallback() {
            @Override
            public void onSuccess(Map m) {

                if (callback != null) {
                    // The reply map's "Result" entry holds the text for parseUserInfo, and it is
                    // read only when a callback exists.
                    String Result = m.get("Result").toString();
                    Log.i("AMAZON_ALEXA", "getUserInfo  onSuccess: " + Result);
                    AlexaLoginStatus status = parseUserInfo(Result);
                    callback.onTokenReceived(status);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.i("AMAZON_ALEXA", "getUserInfo  onFailure: " + t.getLocalizedMessage());
                if (callback != null)
                    callback.onTokenError(-301, new Exception("Get User Info Failed."));
            }
        });
    }

    /**
     * Uses the same parsing as fetchProfile, but mutates the given profile in place and returns
     * it. It returns null only when the text is not valid JSON. Rejected-command replies, or JSON
     * missing any of the three keys, return the profile unchanged. The profile must be non-null
     * whenever the reply holds all three keys.
     */
    public static AlexaProfileInfo parseProfile(AlexaProfileInfo profile, String result) {
        if (result != null && !result.equals("unknown command") && !result.equals("Failed")) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                if (jsonObj.has("name")
                        && jsonObj.has("client_id")
                        && jsonObj.has("client_secret")) {
                    profile.name = jsonObj.getString("name");
                    profile.client_id = jsonObj.getString("client_id");
                    profile.client_secert = jsonObj.getString("client_secret");
                    prepareProfile(profile);
                    return profile;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return profile;
    }

    /**
     * Never returns null. msg is copied from the "msg" key, and both a missing key and text that
     * is not valid JSON give "not login".
     */
    private static AlexaLoginStatus parseUserInfo(String result) {
        AlexaLoginStatus status = new AlexaLoginStatus();

        try {
            JSONObject jsonObj = new JSONObject(result);
            if (jsonObj.has("msg")) {
                status.msg = jsonObj.getString("msg");
            } else {
                status.msg = "not login";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            status.msg = "not login";
        }
        return status;
    }

    /**
     * Sends both tokens to the device inside the command URL built by AlexaCommands.
     */
    public static void setAccessToken(DeviceItem device, String access, String refresh, EmptyCallback callback) {
        HttpClient2.getInstance(device).get(AlexaCommands.setAmazonAccessTokenCommand(device, access, refresh), callback);
    }

    public static void setLanguage(DeviceItem device, String language, EmptyCallback callback) {
        HttpClient2.getInstance(device).get(AlexaCommands.alexaSetLanguageCommand(device, language), callback);
    }

    public static void setPrompt(DeviceItem device, int state, EmptyCallback callback) {
        HttpClient2.getInstance(device).get(AlexaCommands.setPromptCommand(device, state), callback);
    }

    /**
     * Error codes raised in this class are -1001 for the token request, -300 when there is no
     * session and -301 when the session command fails. onTokenReceived can carry a status whose
     * fields were never set.
     */
    public interface TokenCallback {
        void onTokenReceived(AlexaLoginStatus status);

        void onTokenError(int code, Exception error);
    }
}
