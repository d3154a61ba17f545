/*
 * Lets the user choose one of the radio options, with Next enabled once any option is checked.
 * Next turns the checked button into a network index, stores it on the activity and passes it to a
 * new DirectSelectDeviceFragment added to the back stack. Back leaves the whole activity when
 * linkMode is 1, otherwise it pops one fragment.
 */
package com.galsaza.view.pagesmsccontent.easylink.directlink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class FragDirectChooseDevice extends DirectLinkBaseFragment {
    private View rootView;
    private RadioGroup deviceSelectGroup;
    private Button wifiSettingButton;

    /**
     * Mapping: rb_device_1 gives 1, rb_device_2 gives 0, and any other checked button gives 2. The
     * initial 1 is always overwritten.
     */
    private void onNextClicked(View view) {
        DirectSelectDeviceFragment selectdevice = new DirectSelectDeviceFragment();
        int networkIndex = 1;
        if(deviceSelectGroup.getCheckedRadioButtonId() == R.id.rb_device_1){
            networkIndex = 1;
        } else if(deviceSelectGroup.getCheckedRadioButtonId() == R.id.rb_device_2) {
            networkIndex = 0;
        }else{
        	networkIndex = 2;
        }
        if (getActivity() instanceof LinkDeviceAddActivity) {
            ((LinkDeviceAddActivity) getActivity()).setNetworkIndex(networkIndex);
        }
        selectdevice.setStep(networkIndex);
        ((LinkDeviceAddActivity)getActivity()).addFragment(selectdevice, true);
    }

    private void onRadioChanged(RadioGroup group, int checkedId) {
        // The button starts disabled and turns on at the first check, so Next is only reachable
        // with a choice made.
        wifiSettingButton.setEnabled(true);
    }

    public void setClickListeners() {
    	wifiSettingButton.setOnClickListener(v -> onNextClicked(v));
    }

    public void setRadioListener() {
        deviceSelectGroup.setOnCheckedChangeListener((group, checkedId) -> onRadioChanged(group, checkedId));
    }

    /**
     * init views
     */
    public void initViews() {
        setTitle(rootView, getString(R.string.marshall_adddevice_WI_FI_SETUP).toUpperCase());
        setMoreVisible(rootView, false);
        setBackVisible(rootView, true);
        
        deviceSelectGroup = rootView.findViewById(R.id.rg_device_select);

        wifiSettingButton = rootView.findViewById(R.id.btn_dev_wifi_setting);
        wifiSettingButton.setEnabled(false);
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        // In link mode 1 this screen is the first page, so back closes the activity instead of
        // popping.
        if (((LinkDeviceAddActivity) getActivity()).linkMode == 1) {
            ((LinkDeviceAddActivity) getActivity()).exitWithAnimation();
        } else{
        	getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and listeners are set up only on first creation; a recreated view keeps its
        // earlier state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_choose_device, container, false);
            initViews();
            setClickListeners();
            setRadioListener();
            this.setupViews(rootView);
        }
        return rootView;
    }
}
