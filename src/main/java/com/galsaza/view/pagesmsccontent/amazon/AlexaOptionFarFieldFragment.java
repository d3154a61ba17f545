/*
 * Shows a far-field option page with the back control hidden; tapping Next opens
 * AmazonLoginSuccessFragment. The dataInfo and flags set through the setters are handed on to that
 * page, so they must be set before the tap.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galsaza.view.pagesmsccontent.FragmentHelper;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class AlexaOptionFarFieldFragment extends AmazonBaseFragment {


    private View rootView = null;
    private Button nextButton;
    DataInfo dataInfo = null;
    private boolean deviceSetup = false;
    private boolean switchAccount = false;

    /**
     * Does nothing while detached. switchAccount goes to setEnabled and deviceSetup to
     * setConfirmed. In device setup the page is added into dataInfo.frameId, which must then be
     * set; otherwise the host LinkDeviceAddActivity stacks it.
     */
    private void onNextClicked(View view) {
        if (getActivity() == null) {
            return;
        }
        AmazonLoginSuccessFragment fragment = new AmazonLoginSuccessFragment();
        fragment.setDataInfo(dataInfo);
        fragment.setEnabled(isSwitchAccount());
        fragment.setConfirmed(isDeviceSetup());
        if (isDeviceSetup()) {
            FragmentHelper.addFragment(getActivity(), dataInfo.frameId, fragment, false);
        } else {
            ((LinkDeviceAddActivity) getActivity()).addFragment(fragment, true);
        }
    }

    public void setSwitchAccount(boolean switchAccount) {
        this.switchAccount = switchAccount;
    }

    public void setDeviceSetup(boolean deviceSetup) {
        this.deviceSetup = deviceSetup;
    }

    @Override
    public void setListeners() {
        // Guards against a layout without btn_next; in that case Next gets no listener and the
        // page stays put.
        if (nextButton != null) {
            nextButton.setOnClickListener(v -> onNextClicked(v));
        }
    }

    @Override
    public void initData() {
        initState();
    }

    @Override
    public void initViews() {
        setBackVisible(rootView, false);
        nextButton = rootView.findViewById(R.id.btn_next);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The same view is reused if the fragment's view is created again. onCreateView re-runs
        // the lookups and listener setup on it each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_option_far_field, null);
        }
        initViews();
        setListeners();
        initData();
        bindClickListeners(rootView);
        return rootView;
    }

    public boolean isSwitchAccount() {
        return switchAccount;
    }

    public boolean isDeviceSetup() {
        return deviceSetup;
    }

    private void initState() {

    }

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }
}
