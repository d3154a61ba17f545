/*
 * Shows a failure screen whose button opens the system Wi-Fi settings. onCreateView inflates the
 * root once and reuses it. On every call it then hides the back view, binds and wires the button,
 * and finally hands the root to the superclass's setupViews.
 */
package com.galsaza.view.pagesmsccontent.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galsaza.view.pagesmsccontent.easylink.EasyLinkBaseFragment;
import com.zoundindustries.marshallvoice.R;

/**
 * Shown when the email update failed; links to the Wi-Fi settings.
 */
public class EmailFailedFragment extends EasyLinkBaseFragment {

    private View rootView = null;
    private Button wifiSettingsButton;

    private Handler handler = new Handler();


    public void setupWifiButton() {
        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                // Starts the system Wi-Fi settings screen as a separate activity on top of this
                // one.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    public void setupContent() {
        onLayoutReady();
    }

    private void onLayoutReady() {

    }

    public void bindViews() {
        setBackVisible(rootView, false);
        wifiSettingsButton = rootView.findViewById(R.id.tv_go_to_wifi);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the root keeps the same views, but the steps below run on every call and set the
        // listeners again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_update_email_failed, null);
        }
        // bindViews must come before setupWifiButton, which dereferences the button that bindViews
        // assigns.
        bindViews();
        setupWifiButton();
        setupContent();

        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onBackAction() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
