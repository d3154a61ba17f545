/*
 * Shows the final login-success screen; its next button ends the linking flow by calling
 * exitWithAnimation on the hosting LinkDeviceAddActivity. dataInfo, enabled and confirmed are only
 * stored by their setters.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class AmazonLoginSuccessFragment extends AmazonBaseFragment {

    /**
     * 传递过来的单个设备
     */
    DataInfo dataInfo = null;
    private boolean enabled = false;
    private boolean confirmed = false;
    private Resources resources= null;
    private View rootView = null;
    private Button nextButton = null;

    /**
     * Requires the fragment to be attached to a LinkDeviceAddActivity when the button is clicked.
     */
    private void onNextClicked(View v){
        ((LinkDeviceAddActivity)getActivity()).exitWithAnimation();
    }

    @Override
    public void setListeners() {
        nextButton.setOnClickListener(v -> onNextClicked(v));


    }

    @Override
    public void initData() {
        resetState();
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        // btn_next must exist in frag_amazon_alexa_login_finally, or setListeners fails on a null
        // button.
        nextButton = rootView.findViewById(R.id.btn_next);
        initCommonViews(rootView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused; initViews must run before setListeners because the listener is
        // set on the button it finds.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_login_finally, null);
        }
        initViews();

        setListeners();
        initData();
        return rootView;

    }





    public void setDataInfo(DataInfo deviceItem){
        dataInfo = deviceItem;
    }

    public void setEnabled(boolean skipEnabled){
        this.enabled = skipEnabled;
    }

    public void setConfirmed(boolean confirmed){
        this.confirmed = confirmed;
    }

    private void resetState(){

    }
}
