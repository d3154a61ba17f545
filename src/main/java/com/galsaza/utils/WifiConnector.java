/*
 * Connects the phone to a device's Wi-Fi network by SSID and reports the outcome through
 * ConnectListener. connect finds the network in the scan results, joins open networks at once, and
 * for secured ones either asks for a password in a dialog or reuses the stored one. After a join
 * attempt, scheduleTimeout waits 12 s on the handler, then ConnectPollThread polls
 * isConnectedToDevice up to 20 times before calling onSuccess or onFailure. The listener field
 * must be set before connect, and the connecting flag keeps a second password dialog from opening.
 */
package com.galsaza.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.draverio.db.WifiPasswordStore;
import com.k.f.dialog.PasswordDialog;
import com.draverio.resources.StringDrawableResolver;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;

import java.util.List;

/**
 *
 * 模拟点击wifilist连接设备方案
 *
 */
public class WifiConnector {

    /**
     * Used for dialogs, system services and the loading dialog; ConnectPollThread also reads it.
     */
    Activity activity;
    ConnectListener listener;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this connector, which must have one.
     */
    Handler handler = new Handler();
    WifiManager wifiManager;
    WifiPasswordStore passwordStore;
    /**
     * When false, secured networks are joined with the stored password and no dialog is shown.
     */
    boolean autoConnect = true;

    /**
     * 正在连接中标记，防止重复点击
     */
    volatile boolean connecting = false;

    public WifiConnector(Activity activity) {
        this.activity = activity;
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        passwordStore = new WifiPasswordStore(activity);
    }

    public interface ConnectListener {
        void onFailure(DeviceItem deviceItem);

        void onNotFound(DeviceItem deviceItem);

        void onSuccess(DeviceItem deviceItem);
    }

    private void scheduleTimeout(DeviceItem deviceItem, ConnectListener listener) {
        // The 12 s delay gives the join attempt time before polling starts; polling can then add
        // about another 12 s.
        handler.postDelayed(new ConnectPollRunnable(this, deviceItem, listener), 12000);
    }

    private ScanResult findScanResult(DeviceItem deviceItem) {
        // startScan only requests a new scan, so getScanResults may return the previous results;
        // the first SSID match, compared without quotes, wins.
        wifiManager.startScan();

        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (WAApplication.stripQuotes(result.SSID).equals(WAApplication.stripQuotes(deviceItem.ssidName))) {
                    return result;
                }
            }
        }
        return null;
    }

    public static boolean isConnectedToSsid(Application application, String ssid) {
        // Same check as isConnectedToDevice but usable without an instance; true only when the
        // stripped SSIDs match and the Wi-Fi network is connected.
        WifiInfo wifiInfo = ((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        boolean wifiConnected = false;
        if (wifiInfo == null) {
            Log.i("ap", "makeMobileConnectAp---wifi info is null---");
        } else {
            String connectedSsidName = WAApplication.stripQuotes(wifiInfo.getSSID());
            String targetSsid = WAApplication.stripQuotes(ssid);
            NetworkInfo mWifi = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (connectedSsidName != null && connectedSsidName.equals(targetSsid) && mWifi != null && mWifi.isConnected()) {
                wifiConnected = true;
            }
            Log.i("ap", "makeMobileConnectAp---wifi info equals ssid ---" + wifiConnected + " , " + connectedSsidName + " ," + targetSsid);
        }
        return wifiConnected;
    }

    private boolean isSecured(ScanResult result) {
        String capabilities = com.galsaza.utils.wificonfig.WifiConfigHelper.Security.getSecurity(result);
        Log.i("ap", "makeMobileReconnectDevice---start---has deviceitem--------" + capabilities);
        // Security "0" or "OPEN" counts as unsecured; any other value is treated as needing a
        // password.
        return !capabilities.equals("0") && !capabilities.equals("OPEN");
    }

    private void connectDevice(final Activity activity, final ScanResult result, final String security, final DeviceItem deviceItem, final ConnectListener listener) {
        // Already on the device's network: joining is skipped and success is reported at once.
        if (!this.isConnectedToDevice(deviceItem)) {
            //判断当前wifi是否等于设备名称
            if (autoConnect) {
                // While a dialog is open, further calls do nothing and invoke no callback.
                if (!connecting) {
                    connecting = true;

                    // Stored passwords are keyed by the scan result's SSID; the stored one
                    // prefills the dialog.
                    final String pwd = passwordStore.getPassword(result.SSID);
                    final PasswordDialog dialog = new PasswordDialog(activity, pwd, deviceItem.ssidName);

                    PasswordDialog.PasswordDialogListener pdListener = new PasswordDialog.PasswordDialogListener() {

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                            //取消输入密码也算完结
                            connecting = false;
                            WAApplication.instance.toggleLoadingDialog(activity, false, null);
                            // Reads the listener field rather than the parameter, so the failure
                            // reaches whichever listener is current when cancel happens.
                            ConnectListener tmpListener = WifiConnector.this.listener;
                            if (tmpListener != null)
                                tmpListener.onFailure(deviceItem);
                        }

                        @Override
                        public void onConfirm(boolean set_password,
                                              String password) {

                            // Shorter than 5 characters: a toast is shown, the dialog stays open
                            // and connecting stays true until cancel or a valid entry.
                            if (password != null && password.length() != 0 && password.length() >= 5) {
                                dialog.dismiss();
                                connecting = false;

                                // security must be a decimal number string here; the password is
                                // saved only when the connect call reports success, yet polling is
                                // scheduled either way.
                                boolean ret = com.galsaza.utils.wificonfig.WifiConfigHelper.connect(activity, wifiManager, result, password, Integer.parseInt(security));
                                System.out.println(ret);
                                if (ret) {
                                    passwordStore.savePassword(result.SSID, password);
                                }
                                WifiConnector.this.scheduleTimeout(deviceItem, listener);
                            } else {
                                WAApplication.instance.showToast(activity, true, StringDrawableResolver.resolveString("adddevice_Password_length_needs_to_be_at_least_5_characters"));
                            }
                        }
                    };

                    dialog.setListener(pdListener);

                    dialog.show();
                }
            } else {
                String pwdStr = passwordStore.getPassword(result.SSID);
                Log.i("directLink2", "security: " + security);
                // Same steps as the dialog path, but with the stored password and no length check.
                boolean ret = com.galsaza.utils.wificonfig.WifiConfigHelper.connect(activity, wifiManager, result, pwdStr, Integer.parseInt(security));
                System.out.println(ret);
                if (ret) {
                    passwordStore.savePassword(result.SSID, pwdStr);
                }
                WifiConnector.this.scheduleTimeout(deviceItem, listener);
            }
        } else {
            //如果已经连上,直接进入设备页面
            WAApplication.instance.toggleLoadingDialog(activity, false, null);
            listener.onSuccess(deviceItem);
        }
    }

    public boolean isConnectedToDevice(DeviceItem deviceItem) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        boolean wifiConnected = false;
        if (wifiInfo == null) {
            Log.i("ap", "makeMobileConnectAp---wifi info is null---");
        } else {
            String connectedSsidName = WAApplication.stripQuotes(wifiInfo.getSSID());
            String currMobileConnectedSsid = WAApplication.stripQuotes(deviceItem.ssidName);
            ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Both SSIDs are compared with quotes stripped, and the Wi-Fi NetworkInfo must also be
            // connected, not just carry a matching SSID.
            if (connectedSsidName != null && currMobileConnectedSsid != null && connectedSsidName.equals(currMobileConnectedSsid) && mWifi != null && mWifi.isConnected()) {
                wifiConnected = true;
            }
            Log.i("ap", "makeMobileConnectAp---wifi info equals ssid ---" + (mWifi != null && mWifi.isConnected()) + "," + wifiConnected + " , " + connectedSsidName + " ," + currMobileConnectedSsid
                    + ", " + (connectedSsidName != null && connectedSsidName.equals(currMobileConnectedSsid)) + " ," + (connectedSsidName == null ? -1 : connectedSsidName.length()) + ">= ? " + (currMobileConnectedSsid == null ? -1 : currMobileConnectedSsid.length()));
        }
        return wifiConnected;
    }

    public void setListener(ConnectListener listener) {
        this.listener = listener;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void connect(DeviceItem deviceItem) {
        ScanResult result = findScanResult(deviceItem);
        if (result == null) {
            WAApplication.instance.toggleLoadingDialog(activity, false, null);
            // listener is used directly, so setListener must have been called first.
            listener.onNotFound(deviceItem);
        } else {
            if (!isSecured(result)) {
                // Open networks are joined with an empty password and security type 0.
                com.galsaza.utils.wificonfig.WifiConfigHelper.connect(activity, wifiManager, result, "", 0);
                scheduleTimeout(deviceItem, listener);
            } else {
                String security = com.galsaza.utils.wificonfig.WifiConfigHelper.Security.getSecurity(result);
                connectDevice(activity, result, security, deviceItem, listener);
            }
        }
    }
}
