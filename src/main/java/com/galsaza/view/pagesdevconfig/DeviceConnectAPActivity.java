/*
 * Lets the user pick a Wi-Fi network for the app's last device and have the device join it.
 * refreshApList first asks the device for its properties and then for its access-point scan, then
 * filters, sorts and shows that scan. Tapping a row goes through promptAndConnect, which asks for
 * a password where one is needed, and then to connectToAp. After the device is told to join, a
 * delayed check on the shared handler decides whether WifiConnector must reconnect, first to the
 * chosen network and then to the device; each listener path ends in finishIfNeeded. The handler,
 * the WifiConnector instance and the static finishAfterConnect flag are shared across these steps.
 */
package com.galsaza.view.pagesdevconfig;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draverio.ui.adapter.WifiListAdapter;
import com.draverio.db.WifiPasswordStore;
import com.k.f.dialog.PasswordDialog;
import com.draverio.resources.StringDrawableResolver;
import com.galsaza.action.DeviceConnector;
import com.galsaza.action.DeviceController;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ApScanItem;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.VolumeUtils;
import com.galsaza.utils.WifiConnector;
import com.zoundindustries.marshallvoice.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceConnectAPActivity extends Activity {
    WifiListAdapter apAdapter;
    WifiPasswordStore wifiPasswordStore;
    WifiConnector connectionHelper;
    TextView titleText;
    ListView deviceListView;
    /**
     * Static, so its value is shared by every instance. initViews reads it to show or hide the
     * header, and finishIfNeeded reads it to decide whether a completed connection closes the
     * screen.
     */
    public static boolean finishAfterConnect;
    TextView statusText;
    RelativeLayout headerLayout;
    ImageView backButton;
    Button refreshButton;
    /**
     * Holds the property set from the latest successful refreshApList and is overwritten on each
     * refresh.
     */
    DeviceProperty deviceProperty;
    /**
     * Created during field initialisation on the activity's thread, so posted runnables run on the
     * UI thread. onResume clears everything queued on it.
     */
    Handler handler = new Handler();

    /**
     * Plain networks go straight to connectToAp with an empty password. Encrypted ones first show
     * a PasswordDialog prefilled with the stored password for the decoded SSID.
     */
    private void promptAndConnect(final ApScanItem apItem, final Activity activity) {
        // Any encry value other than exactly "NONE" counts as encrypted. That includes the empty
        // string set on the synthetic entry in refreshApList, so that entry always asks for a
        // password.
        boolean isEncrypted = !apItem.encry.equals("NONE");
        final DeviceItem deviceItem = WAApplication.instance.lastDevice;

        if (isEncrypted) {
            // Scan SSIDs arrive hex-encoded. The decoded text is the key for stored passwords.
            final String ssid = ByteUtils.hexToText(apItem.ssid);
            String savedPassword = wifiPasswordStore.getPassword(ssid);
            // With nothing stored, the dialog opens with an empty field.
            String password = savedPassword != null ? savedPassword : "";
            final PasswordDialog dialog = new PasswordDialog(this, password, deviceItem.Name);
            String dialogTitle = StringDrawableResolver.resolveString("adddevice_Connect_to_Network") +
                    "\n\n" + StringDrawableResolver.resolveString("adddevice_Please_enter_the_password");
            dialog.setTitle(dialogTitle);
            dialog.setListener(new PasswordDialog.PasswordDialogListener() {
                @Override
                public void onConfirm(boolean flag, String password) {
                    // Input shorter than 5 characters, for example "abcd", only shows a toast:
                    // nothing is saved and no connection starts. The dialog still closes below, so
                    // the user must tap the row again.
                    if (password == null || password.length() == 0 || password.length() < 5) {
                        WAApplication.instance.showToast(activity, true, 
                            StringDrawableResolver.resolveString("adddevice_Password_length_needs_to_be_at_least_5_characters"));
                    } else {
                        // The password is stored before connecting, so it is prefilled next time
                        // even if the join fails.
                        wifiPasswordStore.savePassword(ssid, password);
                        connectToAp(apItem, password);
                    }
                    dialog.dismiss();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            connectToAp(apItem, "");
        }
    }

    /**
     * Sends the join request to the device, then verifies the result after a fixed delay instead
     * of through a callback.
     */
    private void connectToAp(final ApScanItem apItem, String password) {
        final DeviceItem device = WAApplication.instance.lastDevice;
        WAApplication.instance.toggleLoadingDialog(this, true, 
            StringDrawableResolver.resolveString("adddevice_Setting____"));
        
        // No callback is passed, so the delayed check below is the only place the outcome is
        // judged.
        DeviceConnector.connectWlanAp(device, apItem, password, null);

        // Checks 2000 ms later. If the activity resumes first, onResume removes this runnable and
        // the check never happens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, false, null);
                String ssid = ByteUtils.hexToText(apItem.ssid);
                
                // On success the loading dialog stays hidden and the flow ends. Otherwise a new
                // loading dialog is shown and WifiConnector takes over with autoConnect off and
                // retryListener receiving the result.
                if (WifiConnector.isConnectedToSsid(getApplication(), ssid)) {
                    WAApplication.instance.showToast(DeviceConnectAPActivity.this, true, 
                        StringDrawableResolver.resolveString("adddevice_Success"));
                    finishIfNeeded();
                } else {
                    WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, true, 
                        StringDrawableResolver.resolveString("adddevice_Please_wait"));
                    connectionHelper.setAutoConnect(false);
                    connectionHelper.setListener(retryListener);
                    
                    // A temporary DeviceItem carrying only the decoded SSID, as both ssidName and
                    // Name, so WifiConnector targets the chosen network rather than the device.
                    DeviceItem targetDevice = new DeviceItem();
                    targetDevice.ssidName = ssid;
                    targetDevice.Name = ssid;
                    connectionHelper.connect(targetDevice);
                }
            }
        }, 2000);
    }

    /**
     * First reconnect stage. If the chosen network fails or is not found, the flow falls back to
     * reconnecting to the device; success ends the flow.
     */
    private WifiConnector.ConnectListener retryListener = new WifiConnector.ConnectListener() {
        @Override
        public void onFailure(DeviceItem device) { waitForDeviceConnection(); }
        @Override
        public void onNotFound(DeviceItem device) { waitForDeviceConnection(); }
        @Override
        public void onSuccess(DeviceItem device) { finishIfNeeded(); }
    };

    /**
     * Runs the second stage on the handler's thread, whichever thread reported the first stage. It
     * turns autoConnect back on, targets lastDevice, and lets finishListener end the flow on any
     * result.
     */
    private void waitForDeviceConnection() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DeviceItem device = WAApplication.instance.lastDevice;
                WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, true, 
                    StringDrawableResolver.resolveString("adddevice_Please_wait"));
                connectionHelper.setAutoConnect(true);
                connectionHelper.setListener(finishListener);
                connectionHelper.connect(device);
            }
        });
    }

    private WifiConnector.ConnectListener finishListener = new WifiConnector.ConnectListener() {
        @Override
        public void onFailure(DeviceItem device) { finishIfNeeded(); }
        @Override
        public void onNotFound(DeviceItem device) { finishIfNeeded(); }
        @Override
        public void onSuccess(DeviceItem device) { finishIfNeeded(); }
    };

    /**
     * Only hides the loading dialog. onResume removes it from the handler before refreshing.
     */
    Runnable timeoutTask = new Runnable() {
        public void run() {
            WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, false, null);
        }
    };

    /**
     * Shows the loading dialog and swaps in a new adapter while the requests run. The AP list is
     * requested only after the property call succeeds, because the current essid is needed to keep
     * and mark that network. An error in either call just hides the dialog.
     */
    private void refreshApList() {
        WAApplication.instance.toggleLoadingDialog(this, true, 
            StringDrawableResolver.resolveString("adddevice_Please_wait"));
        statusText.setText("");
        deviceListView.setAdapter(new WifiListAdapter(this));
        
        DeviceController.getDeviceProperty(WAApplication.instance.lastDevice, new DeviceController.PropertyCallback() {
            @Override
            public void onSuccess(String rawResponse, DeviceProperty property) {
                deviceProperty = property;
                System.out.println("deviceProperty:" + property);
                final String essid = property.essid;
                String ssid = ByteUtils.hexToText(essid);
                showConnectedStatus(ssid);
                
                DeviceController.getWifiApList(WAApplication.instance.lastDevice, new DeviceController.ApListCallback() {
                    @Override
                    public void onSuccess(String rawResponse, List<ApScanItem> apList) {
                        apAdapter = new WifiListAdapter(DeviceConnectAPActivity.this);
                        System.out.println("aplist:" + rawResponse);
                        
                        boolean found = false;
                        for (int i = 0; i < apList.size(); i++) {
                            // Both sides are raw hex strings, so the comparison needs no decoding.
                            if (essid != null && essid.length() > 0 && essid.equals(apList.get(i).ssid)) {
                                found = true;
                                break;
                            }
                        }
                        
                        // Keep the currently connected network in the list even if the scan missed it
                        if (!found && essid != null && essid.length() > 0) {
                            // Synthetic entry for the current network. Its bssid passes the prefix
                            // filter below, and rssi 100 makes the sort place it ahead of any
                            // entry with a lower rssi.
                            ApScanItem customItem = new ApScanItem();
                            customItem.ssid = essid;
                            customItem.bssid = "00:00:00:00:00:01";
                            customItem.rssi = 100;
                            customItem.channel = 1;
                            customItem.auth = "OPEN";
                            customItem.encry = "";
                            apList.add(customItem);
                        }
                        
                        List<ApScanItem> filteredList = new ArrayList<ApScanItem>();
                        for (int i = 0; i < apList.size(); i++) {
                            ApScanItem item = apList.get(i);
                            // Drops entries whose ssid is empty or contains a colon. It also drops
                            // entries whose bssid, or lower-cased trimmed ssid, starts with either
                            // listed prefix.
                            boolean isValid = !item.ssid.equals("") && 
                                !item.ssid.contains(":") && 
                                !item.bssid.startsWith("00:22:6c") && 
                                !item.bssid.startsWith("00:25:92") && 
                                !item.ssid.toLowerCase().trim().startsWith("0:22:6c") && 
                                !item.ssid.toLowerCase().trim().startsWith("0:25:92");
                            if (isValid) {
                                filteredList.add(item);
                            }
                        }
                        
                        // Swap sort: descending rssi, with ties in descending ssid order. Example:
                        // [40 "A", 70 "B", 70 "C"] → i=0 swaps with "B", then with "C" → [70 "C",
                        // 40 "A", 70 "B"]; i=1 swaps with "B" → [70 "C", 70 "B", 40 "A"].
                        ApScanItem[] sortedArray = filteredList.toArray(new ApScanItem[0]);
                        for (int i = 0; i < sortedArray.length; i++) {
                            for (int j = i; j <= sortedArray.length - 1; j++) {
                                if (sortedArray[i].rssi < sortedArray[j].rssi) {
                                    ApScanItem temp = sortedArray[i];
                                    sortedArray[i] = sortedArray[j];
                                    sortedArray[j] = temp;
                                } else if (sortedArray[i].rssi == sortedArray[j].rssi && 
                                    sortedArray[i].ssid.compareTo(sortedArray[j].ssid) < 0) {
                                    ApScanItem temp = sortedArray[j];
                                    sortedArray[j] = sortedArray[i];
                                    sortedArray[i] = temp;
                                }
                            }
                        }
                        
                        apAdapter.setWifiList(Arrays.asList(sortedArray));
                        // Marks the current network by its hex essid, the same form the list items
                        // hold.
                        apAdapter.setSelectedName(essid);
                        deviceListView.setAdapter(apAdapter);
                        WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, false, null);
                    }

                    @Override
                    public void onError(Throwable error) {
                        WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, false, null);
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                WAApplication.instance.toggleLoadingDialog(DeviceConnectAPActivity.this, false, null);
            }
        });
    }

    /**
     * Closes with the push-left animation only when finishAfterConnect is set; otherwise the
     * screen stays open after connecting.
     */
    private void finishIfNeeded() {
        if (finishAfterConnect) {
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Runs through runOnUiThread so the text view is updated on the UI thread, whatever thread the
     * property callback uses.
     */
    private void showConnectedStatus(final String ssid) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A null or empty decoded SSID shows the not-connected message instead of the
                // formatted one.
                if (ssid != null && !ssid.equals("")) {
                    String statusMessage = String.format(
                        StringDrawableResolver.resolveString("adddevice_Device_is_connected_to____successfully"), 
                        ssid);
                    statusText.setText(statusMessage);
                } else {
                    statusText.setText(StringDrawableResolver.resolveString("content_The_device_isn_t_connected_to_the_internet"));
                }
            }
        });
    }

    public void setListeners() {
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the adapter at tap time, so the position is resolved against the list most
                // recently set on the view.
                WifiListAdapter adapter = (WifiListAdapter)deviceListView.getAdapter();
                ApScanItem selectedItem = (ApScanItem) adapter.getWifiList().get(position);
                promptAndConnect(selectedItem, DeviceConnectAPActivity.this);
            }
        });
        
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshApList();
            }
        });
        
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Must run before any tap reaches promptAndConnect or connectToAp, since both use the password
     * store and WifiConnector created here.
     */
    public void initManagers() {
        wifiPasswordStore = new WifiPasswordStore(this);
        connectionHelper = new WifiConnector(this);
        VolumeUtils.useMusicVolumeStream(this);
    }

    public void initViews() {
        deviceListView = findViewById(R.id.vlist);
        titleText = findViewById(R.id.vtitle);
        statusText = findViewById(R.id.vdevice_select_namedhint);
        refreshButton = findViewById(R.id.device_add_refresh);
        headerLayout = findViewById(R.id.vheader);
        backButton = findViewById(R.id.vback);
        
        // The header is shown only when the screen is set to close after connecting.
        if (finishAfterConnect) {
            headerLayout.setVisibility(View.VISIBLE);
        } else {
            headerLayout.setVisibility(View.GONE);
        }
        
        refreshButton.setText(StringDrawableResolver.resolveString("Refresh"));
        
        if (titleText != null) {
            titleText.setText(StringDrawableResolver.resolveString("Connect App"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before listeners are attached to them, and the managers are created last
        // within onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_wifi_config_ap);
        initViews();
        setListeners();
        initManagers();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes only when lastDevice.pendSlave differs from "unkown". Clearing the handler
        // first also cancels a pending 2000 ms connection check or a queued second-stage
        // reconnect.
        if (!WAApplication.instance.lastDevice.pendSlave.equals("unkown")) {
            handler.removeCallbacksAndMessages(null);
            handler.removeCallbacks(timeoutTask);
            refreshApList();
        }
    }
}
