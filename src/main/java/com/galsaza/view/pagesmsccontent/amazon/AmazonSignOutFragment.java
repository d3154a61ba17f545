/*
 * Shows the sign-out screen with the back control hidden; its next button, found as vbtn_next,
 * leaves the linking flow through exitWithAnimation on the hosting LinkDeviceAddActivity. The view
 * is inflated once and reused, and initViews must run before setListeners, since the listener goes
 * on the button it finds.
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

public class AmazonSignOutFragment extends AmazonBaseFragment {

    /**
     * 传递过来的单个设备
     */
    private DataInfo dataInfo = null;
    private boolean enabled = false;
    private boolean confirmed = false;
    private Resources resources= null;
    private View rootView = null;
    private Button nextButton = null;

    private void resetState(){
        resetView();
    }

    private void resetView(){

    }

    private void onNextClicked(View v){
        // Does nothing when detached; otherwise the host must be a LinkDeviceAddActivity.
        if(getActivity() == null) return;

        ((LinkDeviceAddActivity)getActivity()).exitWithAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Uses the frag_amazon_alexa_signout layout, which must contain vbtn_next.
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_signout, null);
        }
        initViews();


        setListeners();
        initData();
        bindClickListeners(rootView);
        return rootView;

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
        setBackVisible(rootView, false);

        resources = WAApplication.instance.getResources();
        nextButton = rootView.findViewById(R.id.vbtn_next);
        initCommonViews(rootView);

    }

    /**
     * dataInfo, enabled and confirmed are only stored here; nothing in this class reads them.
     */
    public void setDataInfo(DataInfo deviceItem){
        dataInfo = deviceItem;
    }

    public void setEnabled(boolean skipEnabled){
        this.enabled = skipEnabled;
    }

    public void setConfirmed(boolean confirmed){
        this.confirmed = confirmed;
    }

}
