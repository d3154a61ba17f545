/*
 * Confirmation page for signing Alexa out of a device. onCreateView inflates the layout once, sets
 * the sign-out title and binds Next and the header. Next hands the device and both flags to
 * AlexaLogoutProgressFragment, which makes the logout request; this page sends nothing itself.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class AlexaLogoutFragment extends AmazonBaseFragment {
    DataInfo deviceInfo = null;
    private Resources resources;
    private boolean isSignedIn = false;
    private boolean isSignedOut = false;
    private boolean isReady = false;
    private View rootView;
    private Button nextButton;
    private TextView hintText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setupData() {
        prepareLogout();
    }

    /**
     * The host must be a LinkDeviceAddActivity, or the cast throws ClassCastException. No setter
     * exists for isSignedIn here, so the progress page always receives false for it.
     */
    private void onNextClick(View view) {
        AlexaLogoutProgressFragment alexaLogoutProcess = new AlexaLogoutProgressFragment();
        alexaLogoutProcess.setDeviceInfo(deviceInfo);
        alexaLogoutProcess.setSignedIn(isSignedIn());
        alexaLogoutProcess.setSignedOut(isSignedOut());
        ((LinkDeviceAddActivity) getActivity()).addFragment(alexaLogoutProcess, true);
    }

    public boolean isSignedIn() {
        return isSignedIn;
    }

    public boolean isSignedOut() {
        return isSignedOut;
    }

    public void setDeviceInfo(DataInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setSignedOut(boolean isSignedOut) {
        this.isSignedOut = isSignedOut;
    }

    @Override
    public void bindListeners() {
        nextButton.setOnClickListener(this::onNextClick);
    }

    @Override
    public void loadData() {
        setupData();
    }

    @Override
    public void findViews() {
        resources = WAApplication.instance.getResources();

        // rootView must already be inflated; onCreateView sets it before calling findViews.
        nextButton = rootView.findViewById(R.id.vbtn_next);
        hintText = rootView.findViewById(R.id.txt_hint1);

        setTitle(rootView, getString(R.string.marshall_setting_Sign_Out).toUpperCase());

        initViews(rootView);
        initLabels();
    }

    @Override
    public void onMoreClick() {
        super.onMoreClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once per instance; the views are looked up and the listeners bound again each
        // time the view is created.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_logout, null);
        }
        findViews();
        bindListeners();
        loadData();
        bindClickListeners(rootView);
        return rootView;
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        goBack();
    }

    private void prepareLogout() {
    }

    private void initLabels() {

    }
}
