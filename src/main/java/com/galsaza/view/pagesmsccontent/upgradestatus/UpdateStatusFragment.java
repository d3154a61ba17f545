package com.galsaza.view.pagesmsccontent.upgradestatus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.view.pagesmsccontent.deviceinfo.BaseDeviceInfoFragment;
import com.galsaza.view.pagesmsccontent.deviceinfo.DeviceOptionMenuActivity;
import com.zoundindustries.marshallvoice.R;

/**
 * Shows the final result of a firmware update in the device options. setSuccess and
 * setNoDevicesFound must be called before the view is created, because findViews reads them only
 * once.
 */
public class UpdateStatusFragment extends BaseDeviceInfoFragment {
    private View rootView;
    private Handler handler = new Handler(Looper.getMainLooper());

    public void bindDoneButton() {
        doneButton.setOnClickListener(view -> onDoneClick(view));
    }

    /**
     * On success the whole options activity closes. On failure it takes the same route as onBack.
     */
    private void onDoneClick(View view) {
        if (isSuccess()) {
            // close activity
            ((DeviceOptionMenuActivity)getActivity()).closeActivity();
        } else {
            if (getActivity() == null) {
                return;
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private TextView titleText;
    private TextView messageText;
    private Button doneButton;
    private boolean success;
    /**
     * The back button is hidden on success, so Done is the only way out. noDevicesFound changes
     * only the failure title.
     */
    private void showResult(boolean success) {
        if (success) {
            setBackVisible(rootView, false);
            doneButton.setText(getString(R.string.marshall_adddevice_DONE));
            titleText.setText(getString(R.string.marshall_adddevice_UPDATE_DONE_));
            messageText.setText(getString(R.string.marshall_adddevice_Your_speaker_is_now_up_date_));
        } else {
            setBackVisible(rootView, true);
            doneButton.setText(getString(R.string.marshall_adddevice_TRY_AGAIN));
            messageText.setText(getString(R.string.marshall_adddevice_Error__please_try_again_));
            if (noDevicesFound) {
                titleText.setText(getString(R.string.marshall_adddevice_NO_DEVICES_FOUND));
            } else {
                titleText.setText(getString(R.string.marshall_adddevice_UPDATE_FAILED_));
            }
        }
    }

    @Override
    public void onBack() {
        super.onBack();
        if (getActivity() == null) {
            return;
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void findViews() {
        titleText = rootView.findViewById(R.id.vtxt1);
        messageText = rootView.findViewById(R.id.vtxt2);
        doneButton = rootView.findViewById(R.id.btn_done);

        showResult(isSuccess());
    }

    private void bindListeners() {
    }

    public void loadState() {
        bindListeners();
    }

    private boolean noDevicesFound;

    public void setNoDevicesFound(boolean noDevicesFound) {
        this.noDevicesFound = noDevicesFound;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is added to the host activity's window and is not cleared by this fragment.
        getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and reused when the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_status_info, null);
        }

        findViews();

        bindDoneButton();

        loadState();

        setupCommonViews(rootView);
        return rootView;
    }
}
