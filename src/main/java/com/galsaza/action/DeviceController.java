package com.galsaza.action;

import android.util.Log;

import com.galsaza.model.ApScanItem;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpClient2;
import com.galsaza.utils.http.HttpResult;
import com.galsaza.utils.http.OldSslHttpClient;
import com.galsaza.utils.http.PlainHttpClient;
import com.galsaza.action.command.DeviceCommands;
import com.galsaza.action.log.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceController {

    /**
     * Sends the URL built by DeviceCommands.checkAccessPin for this device and passes the response
     * to emptyCallback unchanged.
     */
    public static void getDeviceStatus(final DeviceItem deviceItem, final EmptyCallback emptyCallback) {
        String url = DeviceCommands.checkAccessPin(deviceItem);
        HttpClient2.getInstance(deviceItem)
                .get(url, emptyCallback);
    }

    /**
     * Sends the URL built by DeviceCommands.getSoundPrompt; the callback receives the response as
     * is.
     */
    public static void getDeviceInfo(final DeviceItem deviceItem, final EmptyCallback emptyCallback) {
        String url = DeviceCommands.getSoundPrompt(deviceItem);
        HttpClient2.getInstance(deviceItem)
                .get(url, emptyCallback);
    }

    /**
     * Reads the device's update server setting and writes it back only if it names the old host. A
     * failed read is ignored, so nothing is written in that case.
     */
    public static void redirectFirmwareServer(final DeviceItem deviceItem) {
        String url = DeviceCommands.fetchUpdateServer(deviceItem);
        HttpClient2.getInstance(deviceItem)
                .get(url, new EmptyCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        if (result == null) {
                            return;
                        }

                        HttpResult rst = (HttpResult) result;
                        // Logged before the host check so every read shows up, including ones that
                        // need no change.
                        DebugLog.logTagged("FIRMWARE-UPDATE", "GetUpdateServer Result Data:" + rst.message);
                        // Devices still pointing at the old update host are moved to the new one
                        if (rst.message.toLowerCase().contains("fwupdate.legacy-host.example:8020".toLowerCase())) {
                            String newVal = rst.message.replaceAll("fwupdate.legacy-host.example:8020", "s000.update-host.example:8020");
                            setFirmwareServer(deviceItem, newVal);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {

                    }
                });
    }

    /**
     * The URL comes from DeviceCommands.restoreDefault; the result goes to the callback untouched.
     */
    public static void getNetworkStatus(final DeviceItem deviceItem, final EmptyCallback emptyCallback) {
        HttpClient2.getInstance(deviceItem)
                .get(DeviceCommands.restoreDefault(deviceItem), emptyCallback);
    }

    /**
     * path is appended to the device base URL unchanged, so it must carry its own leading
     * separator and any query string.
     */
    public static void requestPath(final DeviceItem deviceItem, String path, final EmptyCallback emptyCallback) {
        HttpClient2.getInstance(deviceItem)
                .get(HttpClient2.getBaseUrl(deviceItem) + path, emptyCallback);
    }


    /**
     * onSuccess gets both the raw response body and the parsed DeviceProperty.
     */
    public interface PropertyCallback {
        void onSuccess(String rawJson, DeviceProperty property);

        void onError(Throwable e);
    }

    /**
     * A null result is reported through onError. Any non-null response ends in onSuccess, even
     * when nothing could be parsed; in that case the list is empty.
     */
    public static void getWifiApList(final DeviceItem deviceItem, final ApListCallback callback) {
        HttpClient2.getInstance(deviceItem)
                .get(DeviceCommands.getWlanApList(deviceItem), new EmptyCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        if (result == null) {
                            onFailure(new Exception("err"));
                            return;
                        }

                        HttpResult rst = (HttpResult) result;
                        // A null body is treated as empty text. It then fails to parse and
                        // produces an empty list.
                        String rawJson = rst.message != null ? rst.message : "";

                        boolean isValidJson = true;
                        try {
                            new JSONObject(rawJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                            isValidJson = false;
                        }

                        // Truncated response: keep entries up to the last complete one and close the array
                        if (!isValidJson) {
                            // For example, {"aplist":[{"ssid":"a"},{"ssid":"b is cut after the '}'
                            // of the first entry and becomes {"aplist":[{"ssid":"a"}]}. If there
                            // is no "}," the text is left as is and the parse below fails.
                            int lastIndex = rawJson.lastIndexOf("},");
                            if (lastIndex != -1) {
                                rawJson = rawJson.substring(0, lastIndex + 1) + "]}";
                            }
                        }

                        List<ApScanItem> apScanItemList = new ArrayList<ApScanItem>();
                        try {
                            JSONArray arrAplist = (new JSONObject(rawJson)).getJSONArray("aplist");
                            for (int i = 0; i < arrAplist.length(); i++) {
                                // An entry that fails to parse is skipped. The entries around it
                                // are still kept.
                                try {
                                    JSONObject aplist = arrAplist.getJSONObject(i);
                                    ApScanItem item = new ApScanItem();
                                    // Keys that are absent leave the ApScanItem defaults in place.
                                    if (aplist.has("auth")) {
                                        item.auth = aplist.getString("auth");
                                    }
                                    if (aplist.has("bssid")) {
                                        item.bssid = aplist.getString("bssid");
                                    }
                                    if (aplist.has("channel")) {
                                        item.channel = aplist.getInt("channel");
                                    }
                                    if (aplist.has("encry")) {
                                        item.encry = aplist.getString("encry");
                                    }
                                    if (aplist.has("rssi")) {
                                        item.rssi = aplist.getInt("rssi");
                                    }
                                    if (aplist.has("ssid")) {
                                        item.ssid = aplist.getString("ssid");
                                    }
                                    if (aplist.has("extch")) {
                                        item.extch = aplist.getInt("extch");
                                    }
                                    apScanItemList.add(item);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (callback != null) {
                            // rawJson here is the repaired text, not the body the device sent.
                            callback.onSuccess(rawJson, apScanItemList);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
    }

    /**
     * rawJson may differ from the device response when a truncated list was repaired.
     */
    public interface ApListCallback {
        void onSuccess(String rawJson, List<ApScanItem> properties);

        void onError(Throwable e);
    }

    /**
     * A null result, a parse error, or an exception thrown from callback.onSuccess all reach
     * callback.onError through onFailure.
     */
    public static void getDeviceProperty(final DeviceItem deviceItem, final PropertyCallback callback) {
        HttpClient2 client = HttpClient2.getInstance(deviceItem);
        String url = DeviceCommands.getStatusEx(deviceItem);
        DebugLog.logInfo("DeviceProperty", "url==>" + url);
        client.get(url, new EmptyCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        if (result == null) {
                            onFailure(new Exception("err"));
                            return;
                        }
                        HttpResult rst = (HttpResult) result;

                        try {
                            DeviceProperty property = DeviceProperty.withJsonConvert(rst.message);
                            if (callback != null) {
                                callback.onSuccess(rst.message, property);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.v("DeviceProperty", "DeviceProperty==>failure==>" + e.getMessage());
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
    }

    /**
     * Works from a bare IP address, without a DeviceItem. useHttps picks OldSslHttpClient;
     * otherwise PlainHttpClient is used. The same flag is passed to the URL builder so scheme and
     * client match.
     */
    public static void getDevicePropertyAt(final String ipAddress, boolean useHttps, final PropertyCallback callback) {
        HttpClient2 client = useHttps ? OldSslHttpClient.getInstance() : PlainHttpClient.getInstance();
        client.get(DeviceCommands.statusExUrl(ipAddress, useHttps), new EmptyCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result == null) {
                    onFailure(new Exception("err"));
                    return;
                }
                HttpResult rst = (HttpResult) result;

                // Exceptions thrown from callback.onSuccess are caught here too and also reported
                // through onError.
                try {
                    DeviceProperty property = DeviceProperty.withJsonConvert(rst.message);
                    if (callback != null) {
                        callback.onSuccess(rst.message, property);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.v("DeviceProperty", "DeviceProperty==>failure==>" + e.getMessage());
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * The URL is built by DeviceCommands.setAccessPin with pin.
     */
    public static void getWithParam(final DeviceItem deviceItem, String pin, EmptyCallback emptyCallback) {
        String url = DeviceCommands.setAccessPin(deviceItem, pin);
        HttpClient2.getInstance(deviceItem)
                .get(url, emptyCallback);
    }

    /**
     * json goes to DeviceCommands.setSoundPrompt, which builds the URL from it.
     */
    public static void setWithParam(final DeviceItem deviceItem, String json, EmptyCallback emptyCallback) {
        HttpClient2.getInstance(deviceItem).get(DeviceCommands.setSoundPrompt(deviceItem, json), emptyCallback);
    }

    /**
     * Called only from redirectFirmwareServer. The outcome is logged and nothing else.
     */
    private static void setFirmwareServer(final DeviceItem deviceItem, final String includingNewHost) {
        String url = DeviceCommands.setUpdateServer(deviceItem, includingNewHost);
        HttpClient2.getInstance(deviceItem)
                .get(url, new EmptyCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The default callback handling runs before the null check, so it also
                        // sees a null result.
                        super.onSuccess(result);
                        if (result == null) {
                            return;
                        }

                        HttpResult rst = (HttpResult) result;
                        DebugLog.logTagged("FIRMWARE-UPDATE", "SetUpdateServer Result Data:" + rst.message);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                    }
                });
    }

    public static void sendRawCommand(final DeviceItem deviceItem, String cmd, EmptyCallback emptyCallback) {
        // With no device, nothing is sent and emptyCallback is never invoked.
        if (deviceItem == null) {
            return;
        }
        String url = DeviceCommands.setSwitchMode(deviceItem, cmd);
        HttpClient2.getInstance(deviceItem)
                .get(url, emptyCallback);
    }
}
