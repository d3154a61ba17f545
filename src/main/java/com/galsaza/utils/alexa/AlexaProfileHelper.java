/*
 * Works out whether a device's Alexa is logged in and loads its profile, reporting the outcome
 * through AlexaCallback. getUserInfo sends the ALEXA command over the device's DLNA session and
 * branches on the reply's msg: login goes to onLoggedIn, not login goes to the splash check or
 * onNotLoggedIn, and anything else goes to onError. The splash check either skips straight to
 * fetchProfile or asks a cloud endpoint whether to report not logged in or to fetch the profile.
 * fetchProfile picks the plain or the encrypted profile request by alexa_ver. Both requests parse
 * the reply with AlexaManager.parseProfile and end in onProfileLoaded or onError.
 */
package com.galsaza.utils.alexa;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.zentalia.statisticslibrary.R;
import com.galsaza.action.alexa.AlexaCommands;
import com.galsaza.action.alexa.AlexaManager;
import com.galsaza.action.alexa.AlexaCredentials;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.alexa.AlexaPlayState;
import com.galsaza.model.alexa.AwsSignedInterceptor;
import com.galsaza.model.amazon.AlexaLoginStatus;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.service.DeviceSessionPool;
import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.callback.DeviceStatusCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpClient2;
import com.galsaza.utils.http.HttpResult;
import com.galsaza.view.pagesmsccontent.easylink.ble.util.AesDecryptor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;

public class AlexaProfileHelper {
  //方案1：老方案，不加密
  public static void getAlexaProfile(DeviceItem item, AlexaCallback callback) {
    // Plain request: the reply message is parsed as it arrives, without any decryption step.
    HttpClient2.getInstance(item).get(
        AlexaCommands.getAlexaProfileCommand(item),
        new EmptyCallback() {
          @Override
          public void onSuccess(Object body) {
            // A null body is routed through this callback's own onFailure, so the caller gets
            // onError instead of a failed cast below.
            if (body == null) {
              onFailure(new Exception("err"));
              return;
            }

            HttpResult httpResult = (HttpResult) body;
            AlexaProfileInfo profileInfo = new AlexaProfileInfo();
            String message = httpResult.message;
            DebugLog.logTagged("AMAZON_ALEXA", " getAlexaProfile   onSuccess  : " + message);
            profileInfo.dsn = item.devStatus.uuid;
            // dsn is set to the device uuid before parsing, and parseProfile's return value
            // replaces the object, so a null return is reported as onError below.
            profileInfo = AlexaManager.parseProfile(profileInfo, message);
            // Parsing and logging still run when no callback was given; only the reporting is
            // skipped.
            if (callback == null) return;
            if (profileInfo != null) {
              callback.onProfileLoaded(profileInfo);
            } else {
              callback.onError(new Exception("getAlexaProfile parseAlexaProfile error"));
            }
          }

          @Override
          public void onFailure(Exception e) {
            DebugLog.logTagged("AMAZON_ALEXA", "getAlexaProfile   onFailure  : " + e.getMessage());
            if(callback != null) {
              callback.onError(e);
            }
          }
        }

    );
  }

  //方案2: 使用加密方案
  public static void getAlexaProfileWithSafeWay(DeviceItem item, AlexaCallback callback) {
    // Encrypted variant: same flow as getAlexaProfile, but it sends the device info command and
    // decrypts the reply before parsing.
    HttpClient2.getInstance(item).get(
        AlexaCommands.getAvsDevInfoCommand(item),
        new EmptyCallback() {
          @Override
          public void onSuccess(Object body) {
            if (body == null) {
              onFailure(new Exception("err"));
              return;
            }

            HttpResult httpResult = (HttpResult) body;
            AlexaProfileInfo profileInfo = new AlexaProfileInfo();
            String message = httpResult.message;
            // the first 16 characters of the device uuid serve as the decryption key
            String key = item == null || StringUtils.isEmpty(item.devStatus.uuid)
                ? "" : item.devStatus.uuid.substring(0, 16);
            AesDecryptor.getInstance();
            // The key needs devStatus.uuid to have at least 16 characters, since substring(0, 16)
            // throws StringIndexOutOfBoundsException on a shorter one.
            String decrypt = AesDecryptor.decryptAes(message, key);
            DebugLog.logTagged("AMAZON_ALEXA", "getAlexaProfileWithSafeWay   onSuccess  : " + decrypt);
            profileInfo.dsn = item.devStatus.uuid;
            // The decrypted text, not the raw message, is what gets parsed.
            profileInfo = AlexaManager.parseProfile(profileInfo, decrypt);
            if (callback == null) return;
            if (profileInfo != null) {
              callback.onProfileLoaded(profileInfo);
            } else {
              callback.onError(new Exception("getAlexaProfileWithSafeWay parseAlexaProfile error"));
            }
          }

          @Override
          public void onFailure(Exception e) {
            DebugLog.logTagged("AMAZON_ALEXA", "getAlexaProfileWithSafeWay   onFailure  : " + e.getMessage());
            if(callback != null) {
              callback.onError(e);
            }
          }
        }
    );
  }

  /**
   * Only reached after the device answered not login and splash support is on; decides whether to
   * report not logged in or to go on to fetchProfile.
   */
  private static void alexaSplash(final DeviceItem item, final AlexaCallback callback) {
    // a stored splash percent of 1 skips the splash request
    if(getSplashPercent() == 1F) {
      // Only an exact stored value of 1 takes this path; the default of 0 from getSplashPercent
      // goes to the network request.
      fetchProfile(item, callback);
      return;
    }

    // String.format fills the two %s slots with the app name from resources and the literal
    // android.
    String url = String.format(AppConfig.alexaSplashUrl + "/apiv1/app/alexasplash?appname=%s&ostype=%s",
        WAApplication.appResources.getString(R.string.app_name), "android");

    // Credentials are read from AlexaCredentials on every getCredentials call, and refresh does
    // nothing because nothing is cached here.
    AWSCredentialsProvider credentialsProvider = new AWSCredentialsProvider() {
      @Override
      public AWSCredentials getCredentials() {
        return new BasicAWSCredentials(AlexaCredentials.getAccessKey(), AlexaCredentials.getSecurityKey());
      }

      @Override
      public void refresh() {}
    };

    // The interceptor gets the credentials together with the service name execute-api and the
    // region us-east-1, the AWS naming for API Gateway.
    AwsSignedInterceptor interceptor = new AwsSignedInterceptor(credentialsProvider,
        "execute-api", "us-east-1");

    // A new client is built for each call with a 15 second read timeout; connect and write
    // timeouts keep the OkHttp defaults.
    OkHttpClient client = new OkHttpClient.Builder()
        .readTimeout(15L, TimeUnit.SECONDS)
        .addInterceptor(interceptor)
        .build();

    // The builder defaults to GET, so this sends a GET with no body.
    Request post = new Request.Builder().url(url).build();

    // enqueue runs these callbacks on an OkHttp worker thread, so the AlexaCallback calls below
    // are made from that thread, not the caller's.
    client.newCall(post).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        DebugLog.logTagged("AMAZON_ALEXA", "alexaSplash onFailure: " + e.getLocalizedMessage());
        if(callback != null) {
          callback.onError(e);
        }
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // The body is read whatever the HTTP status, so a non-2xx reply is parsed too.
        String result = new String(response.body().bytes());
        DebugLog.logTagged("AMAZON_ALEXA", " alexasplash  onResponse: " + result);
        AlexaPlayState splash = parseAlexaSplash(result);
        if(splash == null) { //parse error
          if(callback != null) {
            callback.onError(new Exception("alexasplash parseAlexaSplash error"));
          }
          return;
        }

        // progress holds the usehost field (see parseAlexaSplash): 0 reports not logged in, 1
        // fetches the profile, and any other value ends without calling the callback.
        if (splash.getProgress() == 0) { //report not logged in
          if(callback != null) {
            notifyNotLogin(callback);
          }
        } else if (splash.getProgress() == 1) { //get alexa profile
          fetchProfile(item, callback);
        }
      }
    });
  }

  /**
   * Reads a float from the private ALEXA_SPLASH_PERCENT preferences file under the same key,
   * returning 0 when nothing is stored.
   */
  private static float getSplashPercent() {
    return WAApplication.instance.getSharedPreferences("ALEXA_SPLASH_PERCENT", Context.MODE_PRIVATE)
        .getFloat("ALEXA_SPLASH_PERCENT", 0F);
  }

  /**
   * A null item returns without calling the callback; a device with no pooled session gets
   * onError.
   */
  public static void getUserInfo(final DeviceItem item, final AlexaCallback callback) {
    if(item == null) {
      return;
    }

    // Sessions are looked up by item.uuid, while the profile requests use item.devStatus.uuid.
    DlnaDeviceSession service = DeviceSessionPool.getInstance().getSession(item.uuid);
    if(service == null) {
      if(callback != null) {
        callback.onError(new Exception("dlna service is null"));
      }
      return;
    }


    service.sendCommand("ALEXA", new DeviceStatusCallback() {
     @Override
     public void onSuccess(Map map) {
       // The reply map must hold a Result entry; its text is JSON whose msg field decides the
       // branch below.
       String msg = map.get("Result").toString();
       DebugLog.logTagged("AMAZON_ALEXA", " getUserInfo  onSuccess: " + msg);
       // parseUserInfo never returns null and falls back to not login for a missing msg or bad
       // JSON, so those replies take the not-logged-in path, not onError.
       AlexaLoginStatus loginStatus = parseUserInfo(msg);
       if ("login".equals(loginStatus.msg)) { //alexa already logged in
         if(callback != null) {
           callback.onLoggedIn();
         }
       } else if ("not login".equals(loginStatus.msg)) { //alexa not logged in
         if (AppConfig.supportAlexaSplash) { // checking if support alexa splash
           // The callback is handed on, and the final outcome comes later from alexaSplash.
           alexaSplash(item, callback);
         } else { //not logged in and alexa splash not supported
           if(callback != null) {
             callback.onNotLoggedIn();
           }
         }
       } else {
         if(callback != null) {
           callback.onError(new Exception("getUserInfo msg wrong"));
         }
       }
     }

      @Override
      public void onFailure(Throwable tr) {
        DebugLog.logTagged("AMAZON_ALEXA", "getUserInfo  onFailure: " + tr.getLocalizedMessage());
        if(callback != null) {
          // The throwable is only logged; the callback receives a new exception with a fixed
          // message.
          callback.onError(new Exception("Get User Info Failed."));
        }
      }
    });

  }

  /**
   * alexa_ver of 20180604 or higher, e.g. 20180605, uses getAlexaProfileWithSafeWay; a lower
   * number, an empty value, a null item or a missing devStatus uses getAlexaProfile.
   */
  private static void fetchProfile(DeviceItem item, AlexaCallback callback) {
    // alexa firmware from version 20180604 on uses the encrypted profile request
    boolean useSafeVersion = item != null && item.devStatus != null && !TextUtils.isEmpty(item.devStatus.alexa_ver)
        && Integer.parseInt(item.devStatus.alexa_ver) >= 20180604;
    // A non-empty alexa_ver must be a plain integer: parseInt throws NumberFormatException for
    // anything else, before either request is sent.
    if(useSafeVersion) {
      getAlexaProfileWithSafeWay(item, callback);
    } else {
      getAlexaProfile(item, callback);
    }
  }

  /**
   * Null-safe wrapper around onNotLoggedIn.
   */
  private static void notifyNotLogin(AlexaCallback callback) {
    if(callback != null) {
      callback.onNotLoggedIn();
    }
  }

  /**
   * Maps JSON fields onto AlexaPlayState: status into volume, usehost into progress and percent
   * into status. Absent fields are left unset. Malformed JSON returns null, and so does a field of
   * the wrong type, e.g. usehost as "yes", because getInt throws JSONException; alexaSplash
   * reports that null as onError.
   */
  private static AlexaPlayState parseAlexaSplash(String msg) {
    AlexaPlayState splash = new AlexaPlayState();
    try {
      JSONObject json = new JSONObject(msg);
      if(json.has("status")) {
        splash.setVolume(json.getInt("status"));
      }

      if(json.has("usehost")) {
        splash.setProgress(json.getInt("usehost"));
      }

      if(json.has("percent")) {
        splash.setStatus(json.getString("percent"));
      }

    } catch (JSONException e) {
      e.printStackTrace();
      splash = null;
    }

    return splash;
  }

  /**
   * A missing msg and malformed JSON both become not login; any other msg text is kept as is and
   * leads getUserInfo to onError.
   */
  private static AlexaLoginStatus parseUserInfo(String msg) {
    AlexaLoginStatus status = new AlexaLoginStatus();
    try {
      JSONObject json = new JSONObject(msg);
      if(json.has("msg")) {
        status.msg = json.getString("msg");
      } else {
        status.msg = "not login";
      }

    } catch (JSONException e) {
      e.printStackTrace();
      status.msg = "not login";
    }

    return status;
  }
}
