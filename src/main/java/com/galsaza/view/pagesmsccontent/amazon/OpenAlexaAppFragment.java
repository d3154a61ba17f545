/*
 * Sends the user to the Alexa app: Next launches it when the package is installed, and otherwise
 * opens its Play Store listing. The more button leads to AlexaLoginSuccessFarFieldFragment with
 * the same device and flags. The back button is hidden and more is shown, and the device and flags
 * must be set before more is tapped.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentHelper;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class OpenAlexaAppFragment extends AmazonBaseFragment {
    private DataInfo deviceInfo = null;
    private boolean isSignedOut = false;
    private boolean isSignedIn = false;

    private View rootView;

    private Button nextButton;

    /**
     * A plain ACTION_VIEW with the store's web address; startActivity throws
     * ActivityNotFoundException if no installed app can handle it.
     */
    private void openPlayStore() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app");
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * launchAmazonApp(false) only checks that a launch intent exists; the second call looks it up
     * again and starts it.
     */
    private void onNextClick(View view) {
        if (launchAmazonApp(false)) {
            launchAmazonApp(true);
        } else {
            // open play store
            openPlayStore();
        }
    }

    public void setDeviceInfo(DataInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setSignedIn(boolean isSignedIn) {
        this.isSignedIn = isSignedIn;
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
        loadData2();
    }

    @Override
    public void findViews() {
        setBackVisible(rootView, false);
        setMoreVisible(rootView, true);

        nextButton = rootView.findViewById(R.id.vbtn_next);

        initViews(rootView);
    }

    @Override
    public void onMoreClick() {
        super.onMoreClick();

        // isSignedIn is passed as setSwitchAccount and isSignedOut as setDeviceSetup.
        AlexaLoginSuccessFarFieldFragment alexaFarField = new AlexaLoginSuccessFarFieldFragment();
        alexaFarField.setDataInfo(deviceInfo);
        alexaFarField.setSwitchAccount(isSignedIn());
        alexaFarField.setDeviceSetup(isSignedOut());

        // In the signed-out flow the new page replaces the content of deviceInfo.frameId with no
        // back-stack entry, so deviceInfo must be non-null; otherwise the host
        // LinkDeviceAddActivity adds it.
        if (isSignedOut()) {
            FragmentHelper.addFragment(getActivity(), deviceInfo.frameId, alexaFarField, false);
        } else {
            ((LinkDeviceAddActivity) getActivity()).addFragment(alexaFarField, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_open_alexa_app, null);
        }
        findViews();
        bindListeners();
        loadData();
        bindClickListeners(rootView);
        return rootView;
    }

    @Override
    public void onBackClick() {
        // The base onBackClick is empty and the back view is hidden in findViews, so back does
        // nothing here.
        super.onBackClick();
    }

    private void loadData2() {
        initData();
    }

    public void initData() {
    }

    private boolean launchAmazonApp(boolean isLaunch) {
        WAApplication app = WAApplication.instance;
        Context context = app.getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launchable activity, which is the only case where false comes back.
        Intent intent = packageManager.getLaunchIntentForPackage("com.amazon.dee.app");
        if (intent != null) {
            if (isLaunch) {
                // The fragment's startActivity needs the fragment to be attached to an activity.
                startActivity(intent);
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isSignedIn() {
        return isSignedIn;
    }

    public boolean isSignedOut() {
        return isSignedOut;
    }

}
