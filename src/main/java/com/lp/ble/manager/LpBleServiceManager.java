/*
 * Drives Wi-Fi provisioning of a device over BLE through one shared instance. init binds a
 * BleConnector to a device, connectAp stores the target network and starts the exchange, and the
 * bleNotifyListener callback advances it one step per device reply. When isV2Protocol is false the
 * credentials go out in one write. Otherwise device info (4097) is requested, then optionally a
 * country code (4099), then the credentials (4098), with an AP list (4103) fetched first when auth
 * or encry is missing. Results and errors reach the ApConnectListener given to connectAp, and
 * initialize must run before connectAp because the V2 flow reads the EncryptionOption it creates.
 */
package com.lp.ble.manager;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bleconfig.sdk.BleConnector;
import com.bleconfig.sdk.BleResponseCallback;
import com.bleconfig.sdk.IoTCUtil;
import com.bleconfig.sdk.ScanCallback;
import com.bleconfig.sdk.UpnpManager;
import com.bleconfig.sdk.model.BleDevice;
import com.bleconfig.sdk.util.BleCommandUtil;
import com.bleconfig.sdk.util.JsonUtil;
import com.bleconfig.sdk.util.LogUtil;
import com.bleconfig.sdk.util.WifiUtil;
import com.bleio.core.callback.WriteCallback;
import com.clj.fastble.exception.BleException;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LpBleServiceManager {
    private static LpBleServiceManager instance;
    private BleConnector bleConnector;
    private boolean usePasswordEncryption;
    private BleDevice bleDevice;
    private EncryptionOption encryptionOption;
    private String sdkVersion = "1.0.0";

    private LpBleServiceManager() {
    }

    /**
     * Maps a nonzero code from a 4102 reply to a result value: codes 1, 2, 3, 5, 6 and 7 have
     * their own values, and any other code, such as 4 or 9, falls back to
     * LP_CONNECT_AP_PASSWORD_ERROR.
     */
    private BLEConnectApResult toConnectResult(int code) {
        BLEConnectApResult result = BLEConnectApResult.LP_CONNECT_AP_PASSWORD_ERROR;
        switch(code) {
            case 1:
                result = BLEConnectApResult.LP_CONNECT_AP_NO_SSID;
                break;
            case 2:
                result = BLEConnectApResult.LP_CONNECT_AP_WIFI_TIMEOUT;
                break;
            case 3:
                result = BLEConnectApResult.LP_CONNECT_AP_DHCP_TIMEOUT;
                break;
            case 5:
                result = BLEConnectApResult.LP_CONNECT_AP_NO_SUPPORT_SECRET;
                break;
            case 6:
                result = BLEConnectApResult.LP_CONNECT_AP_PARAMETER_ERROR;
                break;
            case 7:
                result = BLEConnectApResult.LP_CONNECT_AP_OTHER_ERROR;
        }

        return result;
    }

    /**
     * Returns the first AP whose raw ssid or decoded display SSID equals the requested name, so
     * the caller may pass either form. A null or empty list or no match gives null, and the
     * callers then send empty ssid, auth and encry.
     */
    private ApItem findMatchingAp(List<ApItem> aplist, String ssid) {
        if (aplist != null && aplist.size() != 0) {
            for (int i = 0; i < aplist.size(); ++i) {
                ApItem item = aplist.get(i);
                if (TextUtils.equals(item.getSsid(), ssid) || TextUtils.equals(item.getDisplaySSID(), ssid)) {
                    LogUtil.log("LPBLEServiceManager", "找到了目标路由 " + item.getDisplaySSID());
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Creates the shared instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static LpBleServiceManager getInstance() {
        if (instance == null) {
            synchronized (LpBleServiceManager.class) {
                if (instance == null) {
                    instance = new LpBleServiceManager();
                }
            }
        }

        return instance;
    }

    /**
     * Parses a 4103 reply into AP items and fills each item's display SSID from
     * WifiUtil.decodeSsid of its raw ssid. Null or empty input, and any exception while parsing,
     * give null, so an ApListListener's onSuccess can receive null.
     */
    private List<ApItem> parseApList(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            List<ApItem> result = null;

            try {
                ApInfo apInfo = JsonUtil.fromJson(json, ApInfo.class);
                List<ApItem> aplist = apInfo.getAplist();

                for (int i = 0; i < aplist.size(); ++i) {
                    ApItem item = aplist.get(i);
                    item.setDisplaySSID(WifiUtil.decodeSsid(item.getSsid()));
                }

                result = aplist;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }
    }

    private void handleNetResponse(String response, ApConnectListener listener) {
        if (response.contains("IP:") && response.contains(":UUID:")) {
            int ipIndex = response.indexOf("IP:");
            int uuidIndex = response.indexOf(":UUID:");
            String ip = response.substring(ipIndex, uuidIndex).replace("IP:", "");
            String uuid = response.substring(uuidIndex).replace(":UUID:", "");
            if (listener != null) {
                JSONObject resultJson = new JSONObject();

                try {
                    resultJson.put("IP", ip);
                    resultJson.put("UUID", uuid);
                    resultJson.put("code", "0");
                    listener.onResult(BLEConnectApResult.LP_CONNECT_AP_SUCCESS, resultJson.toString());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else if (response.startsWith("LP0.1:NETRES:ERR:CODE:") && listener != null) {
            listener.onError(new Exception("ble link error"));
        }

    }

    /**
     * Releases the old connector only when one exists and the new device is a different object
     * whose underlying BluetoothDevice differs or is missing. Re-initialising with the same device
     * therefore keeps the connection and only swaps the listener; a new BleConnector is built only
     * when none exists.
     */
    public void init(BleDevice bleDevice, ConnectorListener connectorListener) {
        if (this.bleConnector != null && this.bleDevice != bleDevice && (this.bleDevice == null || bleDevice == null
                || !Objects.equals(this.bleDevice.getBluetoothDevice(), bleDevice.getBluetoothDevice()))) {
            release();
        }
        if (this.bleConnector == null) {
            this.bleConnector = new BleConnector(bleDevice);
        }
        this.bleDevice = bleDevice;
        this.bleConnector.setConnectorListener(connectorListener);
    }

    /**
     * Target network settings and listener stored by connectAp and read later by bleNotifyListener
     * as replies arrive; a new connectAp call overwrites them, so replies still pending from an
     * earlier attempt are reported to the newest listener.
     */
    String ssid = "";
    String password = "";
    String auth = "";
    String encry = "";
    ApConnectListener connectListener;


    /**
     * Fails at once through the listener when init has not created a connector. Otherwise the
     * arguments are saved for the reply handler, which is removed and then added again so repeated
     * calls do not register it twice.
     */
    public void connectAp(String ssid, String password, String auth, String encry, ApConnectListener listener) {
        if (this.bleConnector == null) {
            if (listener != null) {
                listener.onError(new Exception("ble connector is null"));
            }
        } else {
            this.ssid = ssid;
            this.password = password;
            this.auth = auth;
            this.encry = encry;
            this.connectListener = listener;
            this.bleConnector.removeResponseCallback(this.bleNotifyListener);
            this.bleConnector.addResponseCallback(this.bleNotifyListener);
            // Devices where isV2Protocol is false get the credentials in a single write with no
            // write callback. V2 devices start with the device-info request 4097 with an empty
            // payload, and its reply drives the remaining steps in bleNotifyListener.
            if (!this.bleDevice.isV2Protocol()) {
                LogUtil.log("LPBLEServiceManager", this.bleDevice.getBluetoothDevice().getName() + " is 1.0 protocol");
                LogUtil.log("LPBLEServiceManager", "ble1.0设备");
                this.bleConnector.writeData(BleCommandUtil.buildWifiCommand(ssid, password), null);
            } else {
                LogUtil.log("LPBLEServiceManager", "ble2.0设备");

                this.bleConnector.sendCommand(4097, "", null);
            }

        }
    }

    /**
     * Single reply handler for the V2 exchange: 4097 device info decides password encryption and
     * the next command, 4099 triggers sending the credentials, 4101 reports the start, 4102
     * carries the final code, and 0 is a text reply parsed by handleNetResponse. Other codes are
     * only logged.
     */
    BleResponseCallback bleNotifyListener = new BleResponseCallback() {
        @Override
        public void onResponse(int responseCode, String result) {
            LogUtil.log("LPBLEServiceManager", "onCharacteristicChanged responseCode: " + responseCode + "; result: " + result);
            // The device answered the country-code command, so the credentials go out now. When
            // auth or encry was not given, the AP list is fetched first and the matching AP's raw
            // ssid, auth and encry are sent in place of the caller's values.
            if (responseCode == 4099) {
                if (bleDevice.isV2Protocol() && (TextUtils.isEmpty(auth) || TextUtils.isEmpty(encry))) {
                    requestApList(new ApListListener() {
                        @Override
                        public void onSuccess(List<ApItem> apList) {
                            ApItem apItem = findMatchingAp(apList, ssid);

                            JSONObject json1 = new JSONObject();
                            try {
                                json1.put("ssid", apItem == null ? "" : apItem.getSsid());
                                // The same value goes under both "pass" and "password"; it is
                                // encrypted with WifiUtil only when the 4097 reply set
                                // usePasswordEncryption.
                                json1.put("pass",  usePasswordEncryption  ? WifiUtil.encryptPassword(password) : password);
                                json1.put("password",  usePasswordEncryption  ? WifiUtil.encryptPassword(password) : password);
                                json1.put("auth", apItem == null ? "" : apItem.getAuth());
                                json1.put("encry", apItem == null ? "" : apItem.getEncry());
                                json1.put("identify", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String extraWifiWithoutPw = json1.toString();
                            // Only a write failure is reported here; the outcome arrives later as
                            // 4101 and 4102 replies, and a missing reply as a 4098 timeout in
                            // onTimeout.
                            bleConnector.sendCommand(4098, extraWifiWithoutPw, new WriteCallback() {
                                @Override
                                public void onWriteFailure(BleException exception) {
                                    LogUtil.log("LPBLEServiceManager", "BLECommand LP_SEND_SSID_PASSWORD 1 onWriteFailure: " + exception.getDescription());
                                    if (connectListener != null) {
                                        connectListener.onError(new Exception(exception.getDescription()));
                                    }

                                }

                                @Override
                                public void onWriteSuccess(int current, int total, byte[] data) {
                                }
                            });

                        }

                        @Override
                        public void onFailure(Exception exception) {
                            if (connectListener != null) {
                                connectListener.onError(exception);
                            }
                        }
                    });
                } else {
                    // Here auth and encry are both given, or the device is not V2, so the caller's
                    // ssid, auth and encry are sent unchanged.
                    JSONObject json1 = new JSONObject();
                    try {
                        json1.put("ssid", ssid);
                        json1.put("pass",  usePasswordEncryption  ? WifiUtil.encryptPassword(password) : password);
                        json1.put("password",  usePasswordEncryption  ? WifiUtil.encryptPassword(password) : password);
                        json1.put("auth", auth);
                        json1.put("encry", encry);
                        json1.put("identify", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String extraWifiWithoutPw = json1.toString();
                    bleConnector.sendCommand(4098, extraWifiWithoutPw, new WriteCallback() {
                        @Override
                        public void onWriteFailure(BleException exception) {
                            LogUtil.log("LPBLEServiceManager", "BLECommand LP_SEND_SSID_PASSWORD 2 onWriteFailure: " + exception.getDescription());
                            if (connectListener != null) {
                                connectListener.onError(new Exception(exception.getDescription()));
                            }

                        }

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] data) {
                        }
                    });
                }
            } else if (responseCode == 4101) {
                if (connectListener != null) {
                    connectListener.onResult(BLEConnectApResult.LP_CONNECT_AP_START, result);
                }
            } else if (responseCode == 4102) {
                // A reply that is not JSON or has no "code" field is dropped without notifying the
                // listener. Code 0 means success, and any other code goes through toConnectResult,
                // so 2 gives LP_CONNECT_AP_WIFI_TIMEOUT.
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.has("code")) {
                        int code = resultJson.getInt("code");
                        if (code == 0) {
                            if (connectListener != null) {
                                connectListener.onResult(BLEConnectApResult.LP_CONNECT_AP_SUCCESS, result);
                            }
                        } else if (connectListener != null) {
                            connectListener.onResult(toConnectResult(code), result);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else if (responseCode == 4097) {
                LogUtil.log("LPBLEServiceManager", "LP_GET_DEVICEINFO:" + result);
                // Reset first, so a reply that fails to parse leaves encryption off and no value
                // carries over from an earlier attempt.
                usePasswordEncryption = false;

                String protocolVersion = "";
                try {
                    JSONObject deviceInfo = new JSONObject(result);
                    JSONObject commonInfo;
                    if (deviceInfo.has("commonInfo")) {
                         commonInfo = deviceInfo.getJSONObject("commonInfo");
                        if (commonInfo.has("protocolVersion")) {
                            protocolVersion = commonInfo.getString("protocolVersion");
                        }
                    }
                    // Dots are stripped before comparing, so "1.0.3" becomes 103 and turns
                    // encryption on while "1.0.2" gives 102 and leaves it off. A missing version
                    // leaves an empty string whose parse throws, and the catch keeps encryption
                    // off.
                    LogUtil.log("LPBLEServiceManager", "protocolVersion:" + protocolVersion);
                    // Protocol versions above 1.0.2 take the password encrypted
                    usePasswordEncryption  = Integer.parseInt(protocolVersion.replaceAll("\\.", "")) > 102;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.log("LPBLEServiceManager", "protocolVersion Exception:" + ex.getMessage());
                }
                // Without an EncryptionOption, which exists only after initialize, nothing more is
                // sent after device info. When enabled, encryption is forced on whatever version
                // was reported and the country-code step is skipped, so the credentials go out
                // from here; otherwise the country code is sent and its 4099 reply sends the
                // credentials.
                if (encryptionOption != null) {
                    if (encryptionOption.enabled) {
                        usePasswordEncryption = true;
                        // Same AP-list lookup as the 4099 branch, but usePasswordEncryption is now
                        // always true, so the password is always sent encrypted.
                        if (bleDevice.isV2Protocol() && (TextUtils.isEmpty(auth) || TextUtils.isEmpty(encry))) {
                            requestApList(new ApListListener() {
                                @Override
                                public void onSuccess(List<ApItem> apList) {
                                    ApItem apItem = findMatchingAp(apList, ssid);

                                    JSONObject json1 = new JSONObject();
                                    try {
                                        json1.put("ssid", apItem == null ? "" : apItem.getSsid());
                                        json1.put("pass",  usePasswordEncryption  ? WifiUtil.encryptPassword(password) : password);
                                        json1.put("password",  usePasswordEncryption  ? WifiUtil.encryptPassword(password) : password);
                                        json1.put("auth", apItem == null ? "" : apItem.getAuth());
                                        json1.put("encry", apItem == null ? "" : apItem.getEncry());
                                        json1.put("identify", "");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    String extraWifiWithoutPw = json1.toString();
                                    bleConnector.sendCommand(4098, extraWifiWithoutPw, new WriteCallback() {
                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            LogUtil.log("LPBLEServiceManager", "BLECommand LP_SEND_SSID_PASSWORD 3 onWriteFailure: " + exception.getDescription());
                                            if (connectListener != null) {
                                                connectListener.onError(new Exception(exception.getDescription()));
                                            }

                                        }

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] data) {
                                        }
                                    });

                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    if (connectListener != null) {
                                        connectListener.onError(exception);
                                    }
                                }
                            });
                        } else {
                            JSONObject json1 = new JSONObject();
                            try {
                                json1.put("ssid", ssid);
                                json1.put("pass",  usePasswordEncryption  ? WifiUtil.encryptPassword(password) : password);
                                json1.put("password",  usePasswordEncryption  ? WifiUtil.encryptPassword(password) : password);
                                json1.put("auth", auth);
                                json1.put("encry", encry);
                                json1.put("identify", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String extraWifiWithoutPw = json1.toString();
                            bleConnector.sendCommand(4098, extraWifiWithoutPw, new WriteCallback() {
                                @Override
                                public void onWriteFailure(BleException exception) {
                                    LogUtil.log("LPBLEServiceManager", "BLECommand LP_SEND_SSID_PASSWORD 4 onWriteFailure: " + exception.getDescription());
                                    if (connectListener != null) {
                                        connectListener.onError(new Exception(exception.getDescription()));
                                    }

                                }

                                @Override
                                public void onWriteSuccess(int current, int total, byte[] data) {
                                }
                            });
                        }
                    } else {
                        // The country code from BleCommandUtil is sent under both "code" and
                        // "ccode"; only a write failure is reported here, while a missing reply is
                        // handled by the 4099 timeout in onTimeout.
                        String contyry = "{\n" +
                                "\"code\": \"" + BleCommandUtil.getCountryCode() + "\",\n" +
                                "\"ccode\": \"" + BleCommandUtil.getCountryCode() + "\"\n" +
                                "}";
                        bleConnector.sendCommand(4099, contyry, new WriteCallback() {
                            @Override
                            public void onWriteFailure(BleException exception) {
                                LogUtil.log("LPBLEServiceManager", "country code onWriteFailure:" + exception.toString());
                                if (connectListener != null) {
                                    connectListener.onError(new Exception(exception.getDescription()));
                                }

                            }

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] data) {
                                LogUtil.log("LPBLEServiceManager", "country code onWriteSuccess");
                            }
                        });
                    }

                }
            } else if (responseCode == 0) {
                handleNetResponse(result, connectListener);
            }

        }

        @Override
        public void onTimeout(int responseCode) {
            // Only timeouts of the country-code (4099) and credentials (4098) commands end the
            // attempt: the listener gets an error and this handler unregisters itself, so a later
            // connectAp has to register it again. Timeouts for other codes, such as 4097 or 4102,
            // are ignored.
            if (4099 == responseCode) {
                if (connectListener != null) {
                    connectListener.onError(new Exception("set country code timeout"));
                }
                bleConnector.removeResponseCallback(this);
            }

            if (4098 == responseCode) {
                if (connectListener != null) {
                    connectListener.onError(new Exception("send ssid password timeout"));
                }
                bleConnector.removeResponseCallback(this);
            }

        }
    };

    /**
     * Disconnects and drops the connector, so the next init builds a fresh one; bleDevice is kept,
     * and with no connector the call does nothing.
     */
    public void release() {
        if (this.bleConnector != null) {
            this.bleConnector.disconnect();
            if (this.bleNotifyListener != null) {
                this.bleConnector.removeResponseCallback(this.bleNotifyListener);
            }

            this.bleConnector = null;
        }

    }

    /**
     * Registers a one-shot handler before sending 4103, so a reply that arrives right after the
     * write is not missed. The handler removes itself on the 4103 reply or its timeout and passes
     * on the parsed list (possibly null) or a timeout error; a failed write is reported through
     * onFailure.
     */
    public void requestApList(ApListListener listener) {
        if (this.bleConnector != null) {
            this.bleConnector.addResponseCallback(new BleResponseCallback() {
                @Override
                public void onResponse(int responseCode, String result) {
                    if (responseCode == 4103) {
                        List<ApItem> aplist = parseApList(result);
                        if (listener != null) {
                            listener.onSuccess(aplist);
                        }

                        bleConnector.removeResponseCallback(this);
                    }

                }

                @Override
                public void onTimeout(int responseCode) {
                    if (4103 == responseCode) {
                        bleConnector.removeResponseCallback(this);
                        if (listener != null) {
                            listener.onFailure(new Exception("response timeout"));
                        }
                    }

                }
            });
            this.bleConnector.sendCommand(4103, "", new WriteCallback() {
                @Override
                public void onWriteFailure(BleException exception) {
                    if (listener != null) {
                        listener.onFailure(new Exception(exception.getDescription()));
                    }

                }

                @Override
                public void onWriteSuccess(int current, int total, byte[] data) {
                }
            });
        } else if (listener != null) {
            listener.onFailure(new Exception("mBLEConnector is null"));
        }

    }

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Must run before connectAp for V2 devices, because the device-info step continues only when
     * encryptionOption exists; encryption starts disabled.
     */
    public void initialize(Application application) {
        encryptionOption = new EncryptionOption();
        encryptionOption.enabled = false;
        IoTCUtil.getInstance().initSDK(application);
    }

    /**
     * Reports whether the SDK initialisation started by initialize has completed.
     */
    public boolean isReady() {
        return IoTCUtil.getInstance().isInitComplete();
    }

    /**
     * Any running scan is stopped before a new one starts; found devices and the finish event are
     * forwarded to the listener when it is non-null.
     */
    public void startScan(ScanListener listener) {
        UpnpManager.getInstance().stopScan();
        UpnpManager.getInstance().startScan(new ScanCallback() {
            @Override
            public void onScanFinished() {
                if (listener != null) {
                    listener.onScanFinished();
                }
            }

            @Override
            public void onDeviceFound(BleDevice device) {
                if (listener != null) {
                    listener.onDeviceFound(device);
                }
            }
        });
    }

    public void stopScan() {
        UpnpManager.getInstance().stopScan();
    }
}
