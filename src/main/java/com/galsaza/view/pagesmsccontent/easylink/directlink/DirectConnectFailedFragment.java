/*
 * Screen shown when the phone is not on the network the speaker was set up with. It explains the
 * mismatch and offers a retry or a support page. The hint text and the resume check both compare
 * the phone's current SSID with a target SSID: the activity's ssidHint when BLE linking is
 * enabled, or else the decoded SSID of LinkDeviceAddActivity.sharedDevice. onResume skips the
 * first resume and the one after opening the support page. Any later resume on the target SSID
 * moves the flow to the research step.
 */
package com.galsaza.view.pagesmsccontent.easylink.directlink;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.app.WAApplication;
import com.galsaza.model.ApScanItem;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.BrowserUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class DirectConnectFailedFragment extends DirectLinkBaseFragment {

    private View rootView;
    private Button cancelButton;
    private Button retryButton;
    private TextView hintText;
    private TextView helpText;
    /**
     * Set when the support page is opened, so that returning from the browser only clears the flag
     * and skips the SSID check.
     */
    private boolean contactClicked;
    /**
     * False until the first onResume has passed. The initial display therefore never triggers the
     * SSID check; only later returns, for example from system settings, do.
     */
    private boolean resumeHandled;

    public DirectConnectFailedFragment() {
        this.rootView = null;
        this.resumeHandled = false;
    }

    private void doNothing() {
    }

    @Override
    public void onMoreAction() {
    }

    @Override
    public void onBackAction() {
    }

    public void bindListeners() {
        // Retry builds a fresh select-device fragment, marked connect-ready and set to the
        // activity's current network index, and adds it through the activity.
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DirectConnectFailedFragment.this.getActivity() != null) {
                    DirectSelectDeviceFragment frag = new DirectSelectDeviceFragment();
                    frag.setConnectReady(true);
                    frag.setStep(((LinkDeviceAddActivity) DirectConnectFailedFragment.this.getActivity()).getNetworkIndex());
                    ((LinkDeviceAddActivity) DirectConnectFailedFragment.this.getActivity()).addFragment(frag, true);
                }

            }
        });
        this.cancelButton.setOnClickListener((view) -> {
            this.onContactSupportClicked(view);
        });
    }

    /**
     * The button bound to tv_cancel opens the support page instead of cancelling.
     */
    private void onContactSupportClicked(View view) {
        this.contactClicked = true;
        BrowserUtils.openUrl(this.getActivity(), "https://support.example/speaker-contact");
    }

    public void initState() {
        doNothing();
    }

    public void initViews() {
        this.setBackVisible(this.rootView, false);
        this.setMoreVisible(this.rootView, false);
        this.cancelButton = this.rootView.findViewById(R.id.tv_cancel);
        this.retryButton = this.rootView.findViewById(R.id.tv_retry);
        this.helpText = this.rootView.findViewById(R.id.vtxt_help);
        this.hintText = this.rootView.findViewById(R.id.txt_hint);
        this.updateHintText();
    }

    private void updateHintText() {
        ApScanItem deviceItem = LinkDeviceAddActivity.sharedDevice;
        // With no shared AP the name is an empty string, unless BLE linking replaces it below.
        String hintSsid = deviceItem == null ? "" : ByteUtils.hexToText(deviceItem.ssid);
        if ( ((LinkDeviceAddActivity)getActivity()).bleLinkEnabled ) {
            hintSsid = ((LinkDeviceAddActivity)getActivity()).ssidHint;
        }
        String currentSsid = WAApplication.stripQuotes(WifiUtils.getConnectionInfo().getSSID());
        // A reported SSID of "0x" is shown with a fixed word instead.
        if (currentSsid.equals("0x")) {
            currentSsid = "unkown";
        }
        // The first template takes target, current and target SSIDs in that order. The second
        // repeats the target. Both parts are joined with a blank line.
        String hintText1 = String.format(this.getString(R.string.marshall_adddevice_Your_speaker_is_connected_to_the_Wi_Fi_network____but_your_mobile_device_is_connected_to_____Go_to_the_Settings_menu_and_connect_to___), hintSsid, currentSsid, hintSsid);
        String hintText2 = String.format(this.getString(R.string.marshall_adddevice_Go_to_Settings_and_connect_to____or_contact_support_for_help_), hintSsid);
        this.hintText.setText(hintText1 + "\r\n\r\n" + hintText2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.frag_direct_connect_failed_android_o, null);
        }

        this.initViews();
        this.bindListeners();
        this.initState();
        this.setupViews(this.rootView);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null) {
            return;
        }
        // The flag is cleared here, so only one resume is skipped per support-page visit.
        if ( contactClicked ) {
            contactClicked = false;
            return;
        }
        if ( !resumeHandled ) {
            resumeHandled = true;
            return;
        }

        // Without a last device nothing happens, even when the SSIDs match.
        if (WAApplication.instance.lastDevice == null) {
            return;
        }

        // The same match check runs in both branches and differs only in where the target SSID
        // comes from. A mismatch is only logged and the user stays here.
        if ( ((LinkDeviceAddActivity)getActivity()).bleLinkEnabled ) {
            String ssidHint = ((LinkDeviceAddActivity) getActivity()).ssidHint;
            String currentSsid = WAApplication.stripQuotes(WifiUtils.getConnectionInfo().getSSID());
            if (ssidHint.equals(currentSsid)) {
                Log.i("DIRECT_LINK", " FragDirectConnectFailed_Android_O onResume connected to " + ssidHint + " ready to research...");
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_RESEARCH);
            } else {
                Log.i("DIRECT_LINK", " FragDirectConnectFailed_Android_O onResume connected to " + currentSsid);
            }

        } else {
            ApScanItem deviceItem = LinkDeviceAddActivity.sharedDevice;
            // Without a chosen AP there is no target to compare, so the resume is ignored.
            if (deviceItem == null) {
                return;
            }

            String ssidHint = ByteUtils.hexToText(deviceItem.ssid);
            String currentSsid = WAApplication.stripQuotes(WifiUtils.getConnectionInfo().getSSID());
            if (ssidHint.equals(currentSsid)) {
                Log.i("DIRECT_LINK", " FragDirectConnectFailed_Android_O onResume connected to " + ssidHint + " ready to research...");
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_RESEARCH);
            } else {
                Log.i("DIRECT_LINK", " FragDirectConnectFailed_Android_O onResume connected to " + currentSsid);
            }
        }
    }
}
