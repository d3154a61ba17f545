/*
 * Shows the direct-link screen that asks the user to join the speaker's own Wi-Fi network through
 * the system Wi-Fi settings. On Android O and later it first asks for GPS to be turned on. Views
 * are bound once, since the inflated root is cached. The step value, which must be set before the
 * first inflate, chooses the instruction wording. When the user returns while connected to the
 * device access point, onResume stores a new lastDevice with the phone's local IP and the SSID and
 * records the SSID as the pending credentials. It then moves to the direct-link step after 500 ms.
 * Back navigation depends on the activity's linkMode and on connectReady.
 */
package com.galsaza.view.pagesmsccontent.easylink.directlink;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.LocationUtils;
import com.galsaza.utils.NetworkUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class DirectSelectDeviceFragment extends DirectLinkBaseFragment {

    /**
     * Holds the last SSID seen without quotes; if no WifiInfo is returned it keeps its earlier
     * value.
     */
    private String ssid;

    private View rootView = null;
    private boolean firstResume = true;

    private TextView label1;
    private TextView label2;
    private TextView label3;

    private TextView index2;
    private TextView index3;
    private TextView index4;

    private Handler handler = new Handler(Looper.getMainLooper());

    private int step = 0;

    private Button wifiSettingButton;
    private Button gpsButton;
    private TextView gpsHint;
    private View gpsLayout;
    private View tipLayout;

    /**
     * Called on every resume, so the GPS panel and the title follow the current location setting
     * after the user comes back from system settings.
     */
    private void updateWifiInfo() {
        if (isLocationReady(getActivity())) {
            gpsLayout.setVisibility(View.GONE);
            String title = getString(R.string.marshall_adddevice_WI_FI_SETUP);
            setTitle(rootView, title);

            WifiInfo wi = WifiUtils.getConnectionInfo();

            if (wi != null)
                ssid = wi.getSSID();
            if (ssid != null) {
                ssid = WAApplication.stripQuotes(ssid);
            }
        } else {
            gpsLayout.setVisibility(View.VISIBLE);
            String title = getString(R.string.marshall_adddevice_Turn_on_GPS);
            setTitle(rootView, title);
        }
    }

    /**
     * Appends a white-coloured sample device name to label3's current text. Step 2 also hides the
     * tip, renumbers the indices to 1, 2 and 3, and swaps label2's instruction. Other step values
     * leave the labels unchanged.
     */
    private void setLabelsForStep() {
        switch (step) {
            case 0:
                label3.setText(Html.fromHtml(label3.getText().toString() + "<font color=\"#ffffff\">Acme_Tower_Speaker_XXXX<font/>"));
                break;
            case 1:
                label3.setText(Html.fromHtml(label3.getText().toString() + "<font color=\"#ffffff\">Acme_Shelf_Speaker_XXXX<font/>"));
                break;
            case 2:
                tipLayout.setVisibility(View.GONE);
                index2.setText("1");
                index3.setText("2");
                index4.setText("3");
                label2.setText(StringDrawableResolver.resolveString("marshall_adddevice_Push_and_hold_the_play_pause_button_until_the_front_indicators_start_blinking_"));
                label3.setText(Html.fromHtml(label3.getText().toString() + "<font color=\"#ffffff\">Acme Portable XXXX<font/>"));
                break;
            default:
                break;
        }
    }

    private void openWifiSettings(View v) {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    private void initViewState() {

    }

    /**
     * The GPS button is optional in the layout, so its listener is attached only when the view
     * exists.
     */
    public void setListeners() {
        wifiSettingButton.setOnClickListener(this::openWifiSettings);
        if (gpsButton != null)
            gpsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
    }

    public void onViewsBound() {
        initViewState();
    }

    /**
     * Runs only on the first inflate, so setLabelsForStep appends its text once and a later
     * setStep has no effect on the labels.
     */
    public void bindViews() {
        String title = getString(R.string.marshall_adddevice_WI_FI_SETUP).toUpperCase();
        setTitle(rootView, title);
        setMoreVisible(rootView, false);
        setBackVisible(rootView, true);

        wifiSettingButton = rootView.findViewById(R.id.btn_dev_wifi_setting);

        gpsLayout = rootView.findViewById(R.id.rl_gps);
        gpsButton = rootView.findViewById(R.id.btn_gps);

        if (gpsButton != null)
            gpsButton.setText(getString(R.string.marshall_adddevice_Settings));

        gpsHint = rootView.findViewById(R.id.tv_gps_hint);

        if (gpsHint != null)
            gpsHint.setText(StringDrawableResolver.resolveString("adddevice_Please_turn_on_GPS_in_your_phone_settings_first_then_return_to_this_app_select_the_non_power_saving_"));

        label1 = rootView.findViewById(R.id.txt_lable1);
        label2 = rootView.findViewById(R.id.txt_lable2);
        label3 = rootView.findViewById(R.id.txt_lable3);

        index2 = rootView.findViewById(R.id.tv_index_2);
        index3 = rootView.findViewById(R.id.tv_index_3);
        index4 = rootView.findViewById(R.id.tv_index_4);

        tipLayout = rootView.findViewById(R.id.rl_tip1);

        setLabelsForStep();
    }

    public boolean isConnectReady() {
        return connectReady;
    }

    /**
     * Below Android O this always returns true, so the GPS panel is never shown there.
     */
    protected boolean isLocationReady(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return LocationUtils.isGpsEnabled(context);
        }
        return true;
    }

    /**
     * Must be called before the view is first created for the wording to change.
     */
    public void setStep(int step) {
        this.step = step;
    }

    public void setConnectReady(boolean connectReady) {
        this.connectReady = connectReady;
    }

    private boolean connectReady;

    @Override
    public void onMoreAction() {
        super.onMoreAction();
        if (getActivity() != null) {
        	// The 500 ms delay comes before the direct-link step. The activity is checked both
        	// when the delay is posted and when it runs.
        	handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (getActivity() != null)
						((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_LINK_DEVICE);
				}
			}, 500);
           
        }
    }
    
    @Override
    public void onBackAction() {
    	super.onBackAction();
        // linkMode 1 always pops back. Otherwise a ready connection exits the activity, and any
        // other case pops back.
        if(((LinkDeviceAddActivity)getActivity()).linkMode == 1)
        {
            getActivity().getSupportFragmentManager().popBackStack();
        }else if(isConnectReady())
		{
            ((LinkDeviceAddActivity)getActivity()).exitWithAnimation();
		}else
		{
			getActivity().getSupportFragmentManager().popBackStack();
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_select_device_android_o, null);

            bindViews();
            setListeners();
            onViewsBound();
            setupViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume, right after the screen opens, only clears the flag. Later resumes
        // either continue when the phone is on the device access point or show a toast asking the
        // user to connect to the device named by addDeviceTitle.
        if(WifiUtils.isConnectedToDeviceAp()&&!firstResume){
            // A fresh DeviceItem replaces any earlier lastDevice; only its IP, ssidName and Name
            // are filled in here.
            WAApplication.instance.lastDevice = new DeviceItem();
            String localIpAddress = NetworkUtils.getLocalAddress(getActivity());
            WAApplication.instance.lastDevice.IP = localIpAddress;
            String temp = WAApplication.stripQuotes(WifiUtils.getConnectionInfo().getSSID());
            WAApplication.instance.lastDevice.ssidName = temp;
            WAApplication.instance.lastDevice.Name = temp;

            // Both the pending SSID and the pending password receive the access point's SSID.
            LinkDeviceAddActivity.pendingSsid = temp;
            LinkDeviceAddActivity.pendingPassword = temp;

            // Reuses the delayed transition to the direct-link step.
            onMoreAction();
        }else if(firstResume) {
            firstResume = false;
        }else{
            String title = getString(R.string.marshall_adddevice_Please_connect_your_new_) + " " + addDeviceTitle;
            WAApplication.instance.showToast(getActivity(), true, title);
        }
        updateWifiInfo();
    }
}
