/*
 * Shows a two-state device setting as a toggle and keeps it in step with the active device.
 * onCreateView binds views, installs the toggle listener, then reads the current value with
 * getDeviceInfo and sets the toggle from the reply. A user flip sends "1" or "0" through
 * DeviceController.setWithParam, and a failure flips the toggle back. The updatingPowerToggle
 * flag, set only inside setPowerCheckedSilently, is how programmatic changes avoid sending a
 * request.
 */
package com.galsaza.view.pagesmsccontent.deviceinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.galsaza.action.DeviceController;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpResult;
import com.zoundindustries.marshallvoice.R;

public class ProductSoundFragment extends BaseDeviceInfoFragment
{

    private DeviceItem device;

    private ToggleButton powerToggle;
    private ToggleButton volumeToggle;
    private ToggleButton eqToggle;

    private View mediaLayout;
    private View eqSettingView;

    private View rootView = null;

    /**
     * True only while setPowerCheckedSilently runs; the listener returns early during that time.
     */
    private boolean updatingPowerToggle = false;



    @Override
    public void onMore() {
        super.onMore();
    }

    @Override
    public void onBack() {
        super.onBack();
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_product_sound, null);
        }
        bindViews();
        // The listener is installed before loadSoundState, so the reply's setChecked calls reach
        // it.
        setupPowerToggle();
        loadSoundState();
        setupCommonViews(rootView);
        setTitle(rootView, getString(R.string.marshall_setting_SOUNDS));
        return rootView;
    }

    public void setupPowerToggle() {
        // setChecked fires this listener again only when the value changes. A failure revert sends
        // no request. Setting true from loadSoundState sends no request either.
        powerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (updatingPowerToggle) {
                    return;
                }
                WAApplication.instance.showTimedDialog(getActivity(), 10000, null);
                String value = isChecked ? "1" : "0";
                DeviceController.setWithParam(WAApplication.instance.activeDevice, value, new EmptyCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        super.onFailure(exception);
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        // Reverted silently, so the value that failed is not sent again.
                        setPowerCheckedSilently(!isChecked);
                    }

                    @Override
                    public void onSuccess(Object object) {
                        super.onSuccess(object);
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        // The toggle is normally already in this state, so this call changes
                        // nothing and does not fire the listener.
                        powerToggle.setChecked(isChecked);
                    }
                });
            }
        });
    }

    public void loadSoundState() {
        WAApplication.instance.showTimedDialog(getActivity(), 10000, null);
        // The reply's message is the value: "1" turns the toggle on silently. "0", any other text,
        // an empty message or a failed request turns it off.
        DeviceController.getDeviceInfo(WAApplication.instance.activeDevice, new EmptyCallback() {
            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                // Unlike the "1" case, the setChecked(false) calls here and below are not
                // silenced. If the toggle is checked at that moment, for example from a reused
                // view, the listener fires and sends "0" to the device.
                powerToggle.setChecked(false);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                DebugLog.logWarning("MARSHALL-UI", "FragProductSound getSound failed:" + exception.getMessage());
            }

            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                HttpResult result = (HttpResult) object;
                String mcuState = result.message;
                if (!StringUtils.isEmpty(mcuState)) {
                    if (mcuState.equals("0")) {
                        powerToggle.setChecked(false);
                    } else if (mcuState.equals("1")) {
                        setPowerCheckedSilently(true);
                    } else {
                        powerToggle.setChecked(false);
                    }
                } else {
                    powerToggle.setChecked(false);
                }
            }
        });
    }

    private void setPowerCheckedSilently(boolean checked) {
        // The listener runs synchronously inside setChecked, so it sees the flag; finally clears
        // it even if setChecked throws.
        updatingPowerToggle = true;
        try {
            powerToggle.setChecked(checked);
        } finally {
            updatingPowerToggle = false;
        }
    }

    public void bindViews() {
        // Stored here, but the requests read WAApplication.activeDevice again at call time.
        device = WAApplication.instance.activeDevice;
        powerToggle = rootView.findViewById(R.id.vonoff);
        volumeToggle = rootView.findViewById(R.id.tb_volume);
        eqToggle = rootView.findViewById(R.id.tb_eq);
        mediaLayout = rootView.findViewById(R.id.layout_media);
        eqSettingView = rootView.findViewById(R.id.rl_eq_setting);
    }
}
