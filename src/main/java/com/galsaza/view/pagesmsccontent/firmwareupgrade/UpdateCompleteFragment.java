package com.galsaza.view.pagesmsccontent.firmwareupgrade;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.model.DeviceItem;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.directlink.DirectLinkBaseFragment;
import com.zoundindustries.marshallvoice.R;

/**
 * Shows the result of a firmware update during device setup.
 */
public class UpdateCompleteFragment extends DirectLinkBaseFragment {
    private View rootView = null;
    private Button doneButton;
    private TextView titleText;
    private TextView messageText;
    private boolean success;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_update_complete, null);
        }

        bindViews();

        bindDoneButton();

        initListeners();

        return rootView;
    }

    @Override
    public void onBackAction() {
    }

    /**
     * A device counts as online only if the registry currently holds its uuid.
     */
    private boolean isDeviceOnline(String uuid) {
        DeviceItem item = MasterDeviceRegistry.getInstance().findDevice(uuid);
        return item != null;
    }

    public void bindDoneButton() {
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On success the flow goes to the rename step. On failure it retries the upgrade
                // if the device is still in the registry, and otherwise leaves setup.
                if (isSuccess()) {
                    //to step of rename device
                    ((LinkDeviceAddActivity) (getActivity())).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_RENAME_DEVICE);
                } else {
                    String uuid = ((LinkDeviceAddActivity) getActivity()).getSelectedDevice().uuid;
                    if (isDeviceOnline(uuid)) {
                        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_UPGRADE_START);
                    } else {
                        ((LinkDeviceAddActivity) getActivity()).exitWithAnimation();
                    }
                }
            }
        });
    }

    public void initListeners() {
        onLoaded();
    }

    /**
     * The texts are chosen once from success. setSuccess must come before the view is created, and
     * later changes are not shown.
     */
    public void bindViews() {
        doneButton = rootView.findViewById(R.id.btn_next);
        titleText = rootView.findViewById(R.id.vtxt1);
        messageText = rootView.findViewById(R.id.vtxt2);

        if (isSuccess()) {
            titleText.setText(getString(R.string.marshall_adddevice_UPDATE_DONE_));
            messageText.setText(getString(R.string.marshall_adddevice_Your_speaker_is_now_up_date_));
            doneButton.setText(getString(R.string.marshall_adddevice_DONE));
        } else {
            titleText.setText(getString(R.string.marshall_adddevice_UPDATE_FAILED_));
            messageText.setText(getString(R.string.marshall_adddevice_Error__please_try_again_));
            doneButton.setText(getString(R.string.marshall_adddevice_TRY_AGAIN));
        }
    }

    private void onLoaded() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
