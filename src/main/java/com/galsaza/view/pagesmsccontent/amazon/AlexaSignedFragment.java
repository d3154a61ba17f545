/*
 * Page shown once Alexa is signed in on a device, with the back button hidden. Next builds
 * AlexaLanguageFragment with the device and both flags. In the signed-out flow it goes through
 * FragmentHelper.addFragment into deviceInfo.frameId; otherwise it uses the host activity's
 * addFragment. The device and flags must be set before Next is tapped, and deviceInfo must be
 * non-null in the signed-out case.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentHelper;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class AlexaSignedFragment extends AmazonBaseFragment {
    private DataInfo deviceInfo = null;
    private boolean isSignedIn = false;
    private boolean isSignedOut = false;
    private View rootView;
    private Resources resources;
    private Button nextButton;

    /**
     * No activity means the fragment is detached, so nothing is opened.
     */
    private void onNextClicked(View view) {
        if (getActivity() == null) {
            return;
        }

        AlexaLanguageFragment alexaChooseLanguage = new AlexaLanguageFragment();
        alexaChooseLanguage.setDeviceInfo(deviceInfo);
        alexaChooseLanguage.setSignedIn(isSignedIn());
        alexaChooseLanguage.setSignedOut(isSignedOut());

        if (isSignedOut()) {
            // Replaces what is in deviceInfo.frameId with slide animations and no back-stack
            // entry, so popBackStack cannot undo this swap.
            FragmentHelper.addFragment(getActivity(), deviceInfo.frameId, alexaChooseLanguage, false);
        } else {
            ((LinkDeviceAddActivity) getActivity()).addFragment(alexaChooseLanguage, false);
        }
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

    public void setSignedIn(boolean isSignedIn) {
        this.isSignedIn = isSignedIn;
    }

    public void setSignedOut(boolean isSignedOut) {
        this.isSignedOut = isSignedOut;
    }

    @Override
    public void bindListeners() {
        nextButton.setOnClickListener(this::onNextClicked);
    }

    @Override
    public void loadData() {
        loadData2();
    }

    @Override
    public void findViews() {
        setBackVisible(rootView, false);

        resources = WAApplication.instance.getResources();

        nextButton = rootView.findViewById(R.id.vbtn_next);

        initViews(rootView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once per instance; the views are found and bound again on each view creation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_signed, null);
        }
        findViews();
        bindListeners();
        loadData();
        bindClickListeners(rootView);
        return rootView;
    }

    private void loadData2() {
        initData();
    }

    public void initData() {
    }
}
