/*
 * Runs the step that waits for Bluetooth to be turned on. A receiver registered in onCreate reacts
 * to adapter on/off broadcasts, and onResume asks once for coarse location permission before
 * checking BLE. When LpBleServiceManager reports ready, handleBleState routes the flow. If
 * setBleEnabled(true) was called it exits the link activity; otherwise it shows the search step
 * when Wi-Fi is connected or the no-Wi-Fi step when not. The search button applies the same Wi-Fi
 * routing directly, without checking Bluetooth.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lp.ble.manager.LpBleServiceManager;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.WifiUtils;
import com.zoundindustries.marshallvoice.R;

public class EasyLinkOpenBleFragment extends EasyLinkBaseFragment {
    private View rootView;
    private Button searchButton;
    private boolean bleEnabled;
    /**
     * Prevents a second registration; unregisterReceivers checks it before unregistering.
     */
    private boolean receiverRegistered = false;
    /**
     * Limits the coarse location request to once per fragment instance, so repeated onResume calls
     * after a refusal do not prompt again.
     */
    private boolean permissionRequested = false;
    BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter also admits Wi-Fi and connectivity actions, but only the Bluetooth state
            // change is acted on here.
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                int intExtra = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
                // 10 = STATE_OFF, 12 = STATE_ON
                if (intExtra == 10 || intExtra == 12) {
                    // Routing uses LpBleServiceManager.isReady() rather than the state in the
                    // broadcast, so an OFF broadcast still routes if the manager reports ready.
                    EasyLinkOpenBleFragment.this.requestBluetoothEnable();
                }
            }
        }
    };

    private void onSearchClick(View view) {
        if (WifiUtils.isWifiConnected()) {
            if (getActivity() != null) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
            }
        } else if (getActivity() != null) {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_NOWIFI);
        }
    }

    public void bindSearchClick() {
        this.searchButton.setOnClickListener(view -> onSearchClick(view));
    }

    public void startSetup() {
        onSetupComplete();
    }

    public void initViews() {
        setBackVisible(this.rootView, false);
        this.searchButton = this.rootView.findViewById(R.id.btn_to_search_device);
    }

    /**
     * When true, a ready BLE closes the whole link activity instead of moving to the search or
     * no-Wi-Fi step.
     */
    public void setBleEnabled(boolean z) {
        this.bleEnabled = z;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registering here uses getActivity(), so the fragment must already be attached when
        // onCreate runs.
        registerReceivers();
    }

    /**
     * A false argument does nothing in either mode, so the screen stays until a later broadcast,
     * resume or button tap.
     */
    private void handleBleState(boolean z) {
        if (this.bleEnabled) {
            if (z) {
                navigateToSearch();
            }
        } else if (z) {
            if (WifiUtils.isWifiConnected()) {
                if (getActivity() != null) {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
                }
            } else if (getActivity() != null) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_NOWIFI);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Setup runs only on the first inflate; later calls return the same view untouched.
        if (this.rootView == null) {
            this.rootView = layoutInflater.inflate(R.layout.frag_open_ble, null);
            initViews();
            bindSearchClick();
            startSetup();
        }
        return this.rootView;
    }

    private void onSetupComplete() {
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy while getActivity() is still available.
        unregisterReceivers();
        super.onDestroy();
    }

    private void navigateToSearch() {
        // Leaves the link activity rather than showing another step.
        LinkDeviceAddActivity linkDeviceAddActivity = (LinkDeviceAddActivity) getActivity();
        linkDeviceAddActivity.exitWithAnimation();
    }

    private void registerReceivers() {
        if (!this.receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            // The first two are custom action strings. Like the other Wi-Fi entries, the receiver
            // ignores them.
            intentFilter.addAction("wifi  connected");
            intentFilter.addAction("wifi disconnected");
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            getActivity().registerReceiver(this.bleStateReceiver, intentFilter);
            this.receiverRegistered = true;
        }
    }

    private void unregisterReceivers() {
        if (this.receiverRegistered) {
            getActivity().unregisterReceiver(this.bleStateReceiver);
        }
    }

    /**
     * Unlike the base version, API below 21 returns silently, and a not-ready LpBleServiceManager
     * gets its own toast instead of an enable prompt.
     */
    private void checkBluetoothState() {
        if (!getActivity().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            WAApplication.instance.showToast(getActivity(), true, WAApplication.instance.getString(R.string.marshall_content_Enable_Bluetooth_on_your_phone__tablet_or_computer_));
        } else if (Build.VERSION.SDK_INT < 21) {
            return;
        } else if (getActivity() == null) {
            return;
        } else {
            if (!LpBleServiceManager.getInstance().isReady()) {
                WAApplication.instance.showToast(getActivity(), true, WAApplication.instance.getString(R.string.marshall_adddevice_Go_to_settings_on_this_device__turn_on_Bluetooth_and_try_again_));
            } else {
                requestBluetoothEnable();
            }
        }
    }

    /**
     * Routes by LpBleServiceManager readiness; no enable prompt is opened.
     */
    private void requestBluetoothEnable() {
        if (!LpBleServiceManager.getInstance().isReady()) {
            handleBleState(false);
        } else {
            handleBleState(true);
        }
    }

    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.ACCESS_COARSE_LOCATION");
                if (!this.permissionRequested) {
                    this.permissionRequested = true;
                    // This uses the fragment's requestPermissions, so the answer arrives in this
                    // class's onRequestPermissionsResult with code 65.
                    requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 65);
                }
            } else if (getActivity() != null) {
                checkBluetoothState();
            }
        } else if (getActivity() != null) {
            checkBluetoothState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        if (i != 65) {
            super.onRequestPermissionsResult(i, strArr, iArr);
        } else if (iArr.length > 0 && iArr[0] == 0 && getActivity() != null) {
            checkBluetoothState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, e.g. after returning from Bluetooth settings, so routing is
        // checked again.
        checkPermissions();
    }
}
