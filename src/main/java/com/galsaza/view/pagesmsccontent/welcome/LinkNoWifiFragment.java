/*
 * Screen shown while the phone has no Wi-Fi, with a button that opens the system Wi-Fi settings.
 * Each resume schedules a check 1.5 seconds later, and onPause cancels anything pending, so coming
 * back from the settings screen starts a fresh check. When Wi-Fi is connected, the host activity
 * either shows the intro group step or calls goNextOrBle, depending on its own isWifiConnected
 * result.
 */
package com.galsaza.view.pagesmsccontent.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.galsaza.utils.WifiUtils;
import com.zoundindustries.marshallvoice.R;

public class LinkNoWifiFragment extends BaseWelcomeFragment {

    private View rootView = null;

    private ImageButton backButton;

    private Button wifiSettingsButton;

    /**
     * Bound to the main looper, so the delayed check runs on the UI thread where the step change
     * happens.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public LinkNoWifiFragment() {}

    public void setWifiButtonListener(){
        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves for the system Wi-Fi settings. Returning here fires onResume and so
                // schedules a new check.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
    }

    /**
     * The back action does nothing on this step, and bindViews also hides the back button.
     */
    @Override
    public void onBackClicked(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //延迟检测WiFi连接状态，已连接则进入下一步
    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Two sources are consulted. If WifiUtils reports a connection and the host
                // agrees, the intro group step is shown. If the host disagrees, goNextOrBle is
                // called instead. If WifiUtils reports no connection, nothing happens until the
                // next resume.
                if(WifiUtils.isWifiConnected()) {
                    if(((WelcomeStayUpdatedActivity) getActivity()).isWifiConnected()) {
                        ((WelcomeStayUpdatedActivity) getActivity()).showStep(WelcomeStayUpdatedActivity.STEPLINK.LINK_INTRODUCE_GROUP, true, true);
                    }else{
                        ((WelcomeStayUpdatedActivity) getActivity()).goNextOrBle();
                    }
                }
            }
        }, 1500);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing null removes every pending callback on this handler, so a check scheduled in
        // onResume cannot change the step while the fragment is paused.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The view is inflated once and reused. bindViews and the button listener are rerun on
        // each onCreateView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_no_wifi, null);
        }

        bindViews();

        setWifiButtonListener();
        setupContent();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setupContent() {
        loadContent();
    }

    public void bindViews() {

        wifiSettingsButton = rootView.findViewById(R.id.tv_go_to_wifi);
        backButton = rootView.findViewById(R.id.vback);
        // The back button is kept in the layout but hidden, so it still takes up its space.
        backButton.setVisibility(View.INVISIBLE);
    }

    private void loadContent() {
    }
}
