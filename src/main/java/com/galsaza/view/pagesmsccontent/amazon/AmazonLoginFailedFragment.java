/*
 * Shows the login-failed screen in the device linking flow, with the assistant image hidden.
 * Cancel and back both show an AlexaReadyInfoFragment carrying the same dataInfo, with its
 * deviceAdded flag taken from linkFlow, added into dataInfo.frameId. Next instead marks the
 * LinkDeviceAddActivity connection ready and pops the back stack. setDataInfo must be called
 * before cancel or back is pressed, since both read dataInfo.frameId.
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

public class AmazonLoginFailedFragment extends AmazonBaseFragment {

    /**
     * 传递过来的单个设备
     */
    DataInfo dataInfo = null;
    private View rootView = null;
    private Resources resources= null;


    private boolean linkFlow = false;
    private boolean skipEnabled = false;
    private Button nextButton;
    private Button cancelButton;


    private void resetState(){
    }


    private void onCancelClicked(View v){
        if(getActivity() == null) return;

        // Builds the same ready screen as onBackClick but skips the base class back handling.
        AlexaReadyInfoFragment readyInfo = new AlexaReadyInfoFragment();
        readyInfo.setDataInfo(dataInfo);
        readyInfo.setDeviceAdded(isLinkFlow());
        FragmentHelper.addFragment(getActivity(),dataInfo.frameId, readyInfo, false);
    }


    /**
     * Requires a LinkDeviceAddActivity host; the ready flag is set before the pop, so it is
     * already in place when the previous back stack entry is shown.
     */
    private void onNextClicked(View v){
        if(getActivity() == null) return;

        ((LinkDeviceAddActivity) getActivity()).setConnectionReady(true);
        getActivity().getSupportFragmentManager().popBackStack();
    }


    public boolean isLinkFlow() {
		return linkFlow;
	}

    public void setDataInfo(DataInfo deviceItem){
        dataInfo = deviceItem;
    }

    public void setLinkFlow(boolean linkFlow){
        this.linkFlow = linkFlow;
    }

    public void setSkipEnabled(boolean skipEnabled){
        this.skipEnabled = skipEnabled;

    }

    @Override
    public void setListeners() {
        // The null checks let a layout that lacks one of the buttons still bind the other.
        if(cancelButton != null) {
            cancelButton.setOnClickListener(v -> onCancelClicked(v));
        }

        if(nextButton != null) {
            nextButton.setOnClickListener(v -> onNextClicked(v));
        }
    }

    @Override
    public void initData() {
        resetState();
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        cancelButton = rootView.findViewById(R.id.btn_cancel);
        nextButton = rootView.findViewById(R.id.btn_next);
        initCommonViews(rootView);
        setAlexaImageVisible(rootView, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused; initViews runs on every call and finds both buttons again on
        // that same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_login_failed, null);
        }
        initViews();

        setListeners();
        initData();
        bindClickListeners(rootView);
        return rootView;

    }


    @Override
    public void onBackClick() {
        // Base back handling runs first; the ready screen is then added only while the fragment is
        // still attached to an activity.
        super.onBackClick();

        if(getActivity() == null) return;
        AlexaReadyInfoFragment readyInfo = new AlexaReadyInfoFragment();
        readyInfo.setDataInfo(dataInfo);
        readyInfo.setDeviceAdded(isLinkFlow());
        FragmentHelper.addFragment(getActivity(), dataInfo.frameId, readyInfo, false);
    }
}
