/*
 * Sends three status queries to a device by IP (debug info, status, and the multiroom slave list)
 * as HTTP GET requests, and writes each reply or failure to the log. For debug info and status,
 * the userNewGoform flag picks both the client and the URL: OldSslHttpClient when it is true,
 * PlainHttpClient otherwise. DeviceCommands builds that URL with the same flag. The slave-list
 * query always uses PlainHttpClient and a URL built here.
 */
package com.galsaza.action;

import android.util.Log;

import com.galsaza.action.command.DeviceCommands;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.utils.http.CommonHeaders;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpClient2;
import com.galsaza.utils.http.HttpResult;
import com.galsaza.utils.http.OldSslHttpClient;
import com.galsaza.utils.http.PlainHttpClient;

import java.util.List;

public class DeviceQueries {
    public static void getDebugInfo(final String ip, boolean userNewGoform, DeviceCallback callback) {
        DebugLog.logTagged("BRAND-UI", ip + " getDebugInfo " + ip);
        // The flag must pick the client and the URL together. A URL from debugInfoUrl is meant for
        // the client that the same flag selects.
        HttpClient2 hc = userNewGoform ? OldSslHttpClient.getInstance() : PlainHttpClient.getInstance();
        String request = DeviceCommands.debugInfoUrl(ip, userNewGoform);
        hc.get(CommonHeaders.getDefaultHeaders(), request, new EmptyCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                // A null success is routed to onFailure, so it is logged as a failure.
                if (result == null) {
                    onFailure(new Exception("err"));
                    return;
                }
                // The cast assumes the client returns an HttpResult on success. Any other type
                // throws ClassCastException inside the callback.
                HttpResult _result = (HttpResult) result;
                Log.i("SPEAKER-UI", ip + " getDebugInfo onSuccess-content: " + _result.message);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                Log.i("SPEAKER-UI", ip + " getDebugInfo onFailure" + exception);
            }
        });
    }

    public static void getSlaveList(final String ip, DeviceCallback callback) {
        DebugLog.logTagged("BRAND-UI", ip + " getSlaveList " + ip);
        String request = "http://" + ip + "/httpapi.asp?" +
                "command=" + "multiroom:getSlaveList";
        List<HttpClient2.NameValuePair> pairs = CommonHeaders.getDefaultHeaders();
        PlainHttpClient.getInstance().get(pairs, request, new EmptyCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                // As in the other queries, a null success result is sent to onFailure and logged
                // there.
                if (result == null) {
                    onFailure(new Exception("err"));
                    return;
                }
                HttpResult _result = (HttpResult) result;
                Log.i("SPEAKER-UI", ip + " getSlaveList onSuccess-content: " + _result.message);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                Log.i("SPEAKER-UI", ip + " getSlaveList onFailure" + exception);
            }
        });
    }

    public static void getStatusEx(final String ip, boolean userNewGoform, DeviceCallback callback) {
        DebugLog.logTagged("BRAND-UI", ip + " getStatusEx " + ip);
        HttpClient2 hc = userNewGoform ? OldSslHttpClient.getInstance() : PlainHttpClient.getInstance();
        // statusExUrl gets the same flag that chose hc, so the URL and the client match.
        String request = DeviceCommands.statusExUrl(ip, userNewGoform);
        hc.get(CommonHeaders.getDefaultHeaders(), request, new EmptyCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                // A null success is routed to onFailure, so it is logged as a failure.
                if (result == null) {
                    onFailure(new Exception("err"));
                    return;
                }
                HttpResult _result = (HttpResult) result;
                Log.i("SPEAKER-UI", ip + " getStatusEx onSuccess-content: " + _result.message);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                Log.i("SPEAKER-UI", ip + " getStatusEx onFailure" + exception);
            }
        });
    }

    public interface DeviceCallback {
    }
}
