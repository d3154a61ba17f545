/*
 * Shows the setup-failed screen and offers two ways on from it. Building the view inflates the
 * layout, fills in fixed title and message texts, and wires two buttons. One button moves the host
 * activity to the device-selection step. The other re-allows a direct link and returns to the
 * password-input step. Callers pass the Bluetooth device, an error message and a show-error flag
 * through setters before the fragment is added.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble.ui;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.view.pagesmsccontent.easylink.EasyLinkBaseFragment;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class BleConnectFailedFragment extends EasyLinkBaseFragment {

    private View rootView;

    private Button directLinkButton;
    private Button retryButton;
    private TextView titleView;
    private TextView messageView;

    private BluetoothDevice bluetoothDevice;
    private boolean showErrorMessage;
    private String errorMessage;

    /**
     * Assumes the host is a `LinkDeviceAddActivity`.
     */
    private void onSelectDeviceClick(View v) {
        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
    }

    private void onRetryClick(View v) {
        // Skips the step change when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            // The connect step allows one connect per setup; a retry is a new one.
            LinkDeviceAddActivity.allowDirectLink = true;
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_BLE_INPUT_PWD);
        }
    }

    /**
     * Must run after `initViews`, which assigns both buttons; otherwise `setOnClickListener` is
     * called on null.
     */
    public void bindClickListeners() {
        directLinkButton.setOnClickListener(v -> onSelectDeviceClick(v));
        retryButton.setOnClickListener(v -> onRetryClick(v));
    }

    /**
     * Needs `rootView` to be inflated first, since every view lookup goes through it.
     */
    public void initViews() {
        setBackVisible(rootView, false);
        setTitle(rootView, getString(R.string.marshall_devicelist_SETUP));

        retryButton = rootView.findViewById(R.id.tv_retry);
        directLinkButton = rootView.findViewById(R.id.tv_directlink);
        titleView = rootView.findViewById(R.id.vtxt2);
        messageView = rootView.findViewById(R.id.tv_label1);

        // The title text is upper-cased with the default locale after it is resolved.
        titleView.setText(StringDrawableResolver.resolveString("marshall_adddevice_Setup_failed").toUpperCase());
        messageView.setText(StringDrawableResolver.resolveString("marshall_adddevice_A_problem_occurred_while_setting_up_your_speaker__please_try_again__nIf_this_problem_persists__try_t"));
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        this.bluetoothDevice = device;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setShowErrorMessage(boolean showErrorMessage) {
        this.showErrorMessage = showErrorMessage;
    }

    @Override
    public void onMoreAction() {
        super.onMoreAction();
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_ble_conn_failed, null);

        // The order matters: views are looked up, then listeners are bound to them, then extras
        // run.
        initViews();
        bindClickListeners();
        initExtras();

        setupViews(rootView);
        // Repeats the back-hiding call from `initViews` after `setupViews` has run.
        setBackVisible(rootView,false);
        return rootView;
    }

    public void initExtras() {}
}
