/*
 * Shows a sign-in success page with the back control hidden and moves on when Next is tapped.
 * onNextClicked builds AlexaOptionFarFieldFragment and hands it dataInfo along with the
 * switch-account and device-setup flags received through the setters. Those setters must therefore
 * run before the tap.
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

public class AlexaLoginSuccessFarFieldFragment extends AmazonBaseFragment {
    private View rootView = null;
    private Button btnNext;
    private Resources resources = null;
    DataInfo dataInfo = null;
    private boolean deviceSetup = false;
    private boolean switchAccount = false;

    /**
     * In device setup the next page is added into dataInfo.frameId, so dataInfo must not be null
     * on that path. Otherwise the page is stacked through the host LinkDeviceAddActivity, which
     * the cast requires the host to be.
     */
    private void onNextClicked(View view) {
        AlexaOptionFarFieldFragment fragment = new AlexaOptionFarFieldFragment();
        fragment.setDataInfo(dataInfo);
        fragment.setSwitchAccount(isSwitchAccount());
        fragment.setDeviceSetup(isDeviceSetup());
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
        // Depends on initViews having found btnNext; onCreateView calls initViews first, so the
        // button exists here.
        btnNext.setOnClickListener(v -> onNextClicked(v));
    }

    @Override
    public void initData() {
        initState();
    }

    @Override
    public void initViews() {
        setBackVisible(rootView, false);
        resources = WAApplication.instance.getResources();

        btnNext = rootView.findViewById(R.id.btn_next);

        initViews(rootView);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated once and reused across view recreations. Passing no parent means the layout
        // root is not attached to the container at this point.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_login_success_far_filed, null);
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
