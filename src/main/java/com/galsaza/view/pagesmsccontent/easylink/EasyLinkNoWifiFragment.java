/*
 * Runs the step shown when Wi-Fi is not connected. Its button opens the system Wi-Fi settings, and
 * on each resume or onWifiChecked call with Wi-Fi connected it waits one second and then
 * navigates. It goes to the device search step if BLE was ready, or to the open-Bluetooth step
 * otherwise. Readiness is recorded once per onCreateView by this class's own private
 * checkBluetoothState and requestBluetoothEnable, which shadow the base versions and only set
 * bleReady.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lp.ble.manager.LpBleServiceManager;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.WifiUtils;
import com.zoundindustries.marshallvoice.R;

public class EasyLinkNoWifiFragment extends EasyLinkBaseFragment {
    private View rootView = null;
    /**
     * Created with the fragment on the main thread; it only carries the delayed navigation
     * runnables.
     */
    private Handler handler = new Handler();
    /**
     * Written only by requestBluetoothEnable. It defaults to false, so if checkBluetoothState
     * stops early or shows a toast, navigation goes to the open-Bluetooth step.
     */
    private boolean bleReady;
    private boolean bleChecked = false;
    private Button goToWifiButton;

    private void openWifiSettings(View view) {
        startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }

    @Override
    public void onWifiChecked() {
        if (WifiUtils.isWifiConnected()) {
            scheduleNavigation();
        }
    }

    public void scheduleNavigation() {
        // Waits 1000 ms before reading bleReady and choosing the next step.
        this.handler.postDelayed(() -> navigateAfterCheck(), 1000);
    }

    private void navigateAfterCheck() {
        if (isBleReady()) {
            if (getActivity() != null) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
            }
        } else if (getActivity() != null) {
            ((LinkDeviceAddActivity) getActivity()).showStepWithOptions(LinkDeviceAddActivity.STEPLINK.LINK_BLE_OPEN, true, true);
        }
    }

    private void onNoWifiEvent() {
    }

    public void bindClicks() {
        this.goToWifiButton.setOnClickListener(view -> openWifiSettings(view));
    }

    public boolean isBleReady() {
        return this.bleReady;
    }

    public void initViews() {
        setBackVisible(this.rootView, false);
        this.goToWifiButton = this.rootView.findViewById(R.id.tv_go_to_wifi);
    }

    public void initNavigation() {
        onNoWifiEvent();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The view is inflated once and reused when the view is recreated, but the setup calls
        // below run on every onCreateView.
        if (this.rootView == null) {
            this.rootView = layoutInflater.inflate(R.layout.frag_link_no_wifi, null);
        }
        initViews();
        bindClicks();
        initNavigation();
        setupViews(this.rootView);
        // Calls this class's private checkBluetoothState, which only records LpBleServiceManager
        // readiness and never prompts to enable Bluetooth.
        checkBluetoothState();
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStepEnter() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also covers returning from the Wi-Fi settings screen opened by the button.
        if (WifiUtils.isWifiConnected()) {
            scheduleNavigation();
        }
    }

    @Override
    public void onBackAction() {
    }

    /**
     * This method is private, so the base class's chain still calls its own checkBluetoothState,
     * not this one.
     */
    private void checkBluetoothState() {
        if (!getActivity().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            WAApplication.instance.showToast(getActivity(), true, WAApplication.instance.getString(R.string.marshall_content_Enable_Bluetooth_on_your_phone__tablet_or_computer_));
        } else if (Build.VERSION.SDK_INT < 21) {
            return;
        } else if (!LpBleServiceManager.getInstance().isReady()) {
            WAApplication.instance.showToast(getActivity(), true, WAApplication.instance.getString(R.string.marshall_adddevice_Go_to_settings_on_this_device__turn_on_Bluetooth_and_try_again_));
        } else {
            requestBluetoothEnable();
        }
    }

    private void requestBluetoothEnable() {
        // Readiness comes from LpBleServiceManager.isReady(), not from the adapter's enabled
        // state.
        if (!LpBleServiceManager.getInstance().isReady()) {
            this.bleReady = false;
        } else {
            this.bleReady = true;
        }
    }
}
