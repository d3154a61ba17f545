/*
 * Lets the user rename the last selected speaker through screen stages driven by one action
 * button. onCreateView binds the views and opens the editing stage. A press there reads the text,
 * validateAndRename checks it, and startRename picks a route: a direct encrypted command for
 * masters and online slaves, or a request through the slave's master when offline. Success records
 * the name locally and shows the renamed stage, whose button closes the hosting
 * DeviceOptionMenuActivity. Failures retry through the shared retryCount, and renameTimer bounds
 * the direct route.
 */
package com.galsaza.view.pagesmsccontent.deviceinfo;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsaza.action.AliasDeviceUpdater;
import com.galsaza.action.DeviceGroupActions;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.SlaveDeviceRegistry;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpResult;
import com.zoundindustries.marshallvoice.R;

import java.util.List;

public class ProductRenameFragment extends BaseDeviceInfoFragment
{

    private Button actionButton;
    private EditText nameEditText;
    private TextView currentNameText;
    private TextView hintText;
    private RelativeLayout editLayout;

    /**
     * Kept across view recreation, because onCreateView inflates only while this is null.
     */
    private View rootView = null;
    public DeviceItem device;
    private AliasDeviceUpdater deviceStore = new AliasDeviceUpdater();
    private String newName = null;
    /**
     * Set only by showStage, and advanceStage branches on it, so the button always acts on the
     * stage on screen.
     */
    private int stage;
    private int retryCount = 0;
    private final int stateError = 3;

    // Stages shown by showStage
    private final int stateInitial = 0;
    private final int stateEditing = 1;
    private final int stateRenamed = 2;
    private final int stateNotAllowed = 3;

    // Gives up waiting for the rename after 20 seconds
    private CountDownTimer renameTimer = new CountDownTimer(20000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            DebugLog.logTagged("MARSHALL-UI", "---FragProductRename setDeviceNameTimer超时");
            // On timeout the dialog is dismissed and the name is offered again, as when the
            // retries run out; saveDeviceName is not called.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            showStage(stateEditing);
        }
    };

    /**
     * Per-stage button handler: editing submits the typed text, while the renamed and not-allowed
     * stages close the host activity. The host must be a DeviceOptionMenuActivity for the cast to
     * hold.
     */
    private void advanceStage() {
        if (stage == stateInitial) {
            showStage(stateEditing);
        } else if (stage == stateEditing) {
            if (nameEditText != null) {
                Editable editable = nameEditText.getText();
                // A null Editable becomes an empty string, which validateAndRename then rejects
                // with the empty-name toast.
                newName = editable != null ? editable.toString() : "";
            }
            validateAndRename();
        } else if (stage == stateRenamed) {
            if (getActivity() != null) {
                ((DeviceOptionMenuActivity) getActivity()).closeActivity();
            }
        } else if (stage == stateNotAllowed) {
            if (getActivity() != null) {
                ((DeviceOptionMenuActivity) getActivity()).closeActivity();
            }
        }
    }

    private void onActionButtonClicked(View view) {
        advanceStage();
    }

    /**
     * Cancelling and dropping the timer keeps a pending onFinish from sending the screen back to
     * editing after a success.
     */
    private void finishRenameFlow() {
        if (renameTimer != null) {
            renameTimer.cancel();
            renameTimer = null;
        }
        showStage(stateRenamed);
    }

    private void renameViaMaster(final DeviceItem masterDevice, final DeviceItem slaveDevice, final String name) {
        // retryCount is shared with renameDevice and reset when it gives up. Attempts run at
        // counts 0, 1, 2 and 3; the fourth failure makes it 4, 4 > 3 stops, and the flow returns
        // to the editing screen.
        if (retryCount > 3) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            retryCount = 0;
            showStage(stateEditing);
            return;
        }
        DeviceGroupActions.setSlaveDeviceName(masterDevice, slaveDevice, name, new EmptyCallback() {
            @Override
            public void onSuccess(Object object) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                finishRenameFlow();
                // Local records change only after the device confirms, so a failed rename leaves
                // the cached name as it was.
                saveDeviceName(name, slaveDevice);
            }

            @Override
            public void onFailure(Exception exception) {
                // The dialog is hidden on each failure and not shown again, so later attempts run
                // without it.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                retryCount++;
                renameViaMaster(masterDevice, slaveDevice, name);
            }
        });
    }

    /**
     * Direct route. Each attempt cancels and restarts the 20-second timer, so the timeout counts
     * from the latest attempt. The same four-attempt limit as renameViaMaster applies through the
     * shared retryCount.
     */
    private void renameDevice(final DeviceItem device, final String name) {
        if (retryCount > 3) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            if (renameTimer != null) {
                renameTimer.cancel();
            }
            retryCount = 0;
            showStage(stateEditing);
            return;
        }
        if (renameTimer != null) {
            renameTimer.cancel();
            renameTimer.start();
        }
        DeviceGroupActions.sendEncryptedCommand(device, name, new EmptyCallback() {
            @Override
            public void onSuccess(Object object) {
                // A reply that arrives after the fragment has left its activity is ignored, with
                // no stage or name change.
                if (getActivity() == null) return;
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                boolean notAllowed = false;
                if (object instanceof HttpResult) {
                    // A reply whose message is exactly "Operation not allowed" counts as a
                    // refusal: the not-allowed stage is shown and nothing is saved. Any other
                    // success reply is taken as done.
                    if ("Operation not allowed".equals(((HttpResult) object).message)) {
                        notAllowed = true;
                    }
                }
                if (notAllowed) {
                    if (renameTimer != null) {
                        renameTimer.cancel();
                        renameTimer = null;
                    }
                    showStage(stateNotAllowed);
                } else {
                    finishRenameFlow();
                    saveDeviceName(name, device);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                if (getActivity() == null) return;
                // The loading dialog stays up during these retries; it is hidden only on success
                // or when the limit is reached.
                retryCount++;
                renameDevice(device, name);
            }
        });
    }

    /**
     * Checks run in order: empty, unchanged, valid, taken. For a device named "Kitchen", typing
     * "Kitchen" finishes at once with no request. Typing "kitchen" fails the case-sensitive equals
     * and reaches isNameTaken, which ignores case, so any listed device named "Kitchen", this one
     * included if listed, counts as taken.
     */
    private void validateAndRename() {
        if (StringUtils.isEmpty(newName)) {
            WAApplication.instance.showToast(getActivity(), true, getString(R.string.marshall_adddevice_The_name_of_device_is_empty_));
        } else if (newName.equals(device.Name)) {
            finishRenameFlow();
        } else if (!isValidName(newName)) {
            WAApplication.instance.showToast(getActivity(), true, getString(R.string.marshall_adddevice_Only_numbers__letters_and_underscore_are_allowed));
        } else if (isNameTaken(newName)) {
            WAApplication.instance.showToast(getActivity(), true, getString(R.string.marshall_adddevice_Name_exists));
        } else {
            startRename(newName);
        }
    }

    private void saveDeviceName(String name, DeviceItem device) {
        if (name.equals("") || device == null) return;
        // Updates the object in memory, then stores it by uuid through AliasDeviceUpdater.
        device.Name = name;
        deviceStore.updateAliasDevice(device.uuid, device);
        // Slaves hold their master's uuid as Router, so they are found by the device's uuid.
        List<DeviceItem> devices = SlaveDeviceRegistry.getInstance().getDevicesByRouter(device.uuid);
        for (int i = 0; i < devices.size(); i++) {
            devices.get(i).RouterAlias = name;
        }
    }

    /**
     * Routes by lastDevice.pendSlave. "master" goes direct, and "slave" goes direct while online.
     * An offline slave goes through its master only when it is in SlaveDeviceRegistry and a master
     * is found by its Router. Every other case hides the dialog and leaves the editing stage as it
     * is.
     */
    private void startRename(String name) {
        if (StringUtils.isEmpty(name)) {
            finishRenameFlow();
            return;
        }
        WAApplication waApp = WAApplication.instance;
        DeviceItem device = waApp.lastDevice;
        if (device == null) return;
        waApp.toggleLoadingDialog(getActivity(), true, null);
        if (device.pendSlave.equals("slave")) {
            if (!WAApplication.instance.isNetworkOffline) {
                renameDevice(device, name);
            } else if (SlaveDeviceRegistry.getInstance().getDevice(device.uuid) != null) {
                DeviceItem master = MasterDeviceRegistry.getInstance().findDevice(device.Router);
                if (master != null) {
                    renameViaMaster(master, device, name);
                } else {
                    waApp.toggleLoadingDialog(getActivity(), false, null);
                }
            } else {
                waApp.toggleLoadingDialog(getActivity(), false, null);
            }
        } else if (device.pendSlave.equals("master")) {
            renameDevice(device, name);
        } else {
            waApp.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    private boolean isValidName(String name) {
        return true;
    }

    private void showStage(int newStage) {
        // All view fields must already be set by bindViews, since every branch touches them.
        stage = newStage;
        if (stage == stateInitial) {
            setTitle(rootView, getString(R.string.marshall_devicelist_RENAME_SPEAKER));
            editLayout.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getString(R.string.marshall_devicelist_Your_speaker_is_now_connected_));
            actionButton.setText(getString(R.string.marshall_devicelist_RENAME));
            // Initial and editing show lastDevice's stored name, renamed shows newName, and
            // not-allowed keeps the previous text.
            currentNameText.setText(WAApplication.instance.lastDevice.Name);
        } else if (stage == stateEditing) {
            setTitle(rootView, getString(R.string.marshall_devicelist_RENAME_SPEAKER));
            nameEditText.setSelectAllOnFocus(true);
            editLayout.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.GONE);
            actionButton.setText(getString(R.string.marshall_devicelist_RENAME));
            currentNameText.setText(WAApplication.instance.lastDevice.Name);
        } else if (stage == stateRenamed) {
            setTitle(rootView, getString(R.string.marshall_devicelist_RENAME_SPEAKER));
            editLayout.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getString(R.string.marshall_devicelist_Your_speaker_is_now_renamed_));
            actionButton.setText(getString(R.string.marshall_adddevice_NEXT));
            currentNameText.setText(newName);
        } else if (stage == stateNotAllowed) {
            setTitle(rootView, getString(R.string.marshall_devicelist_RENAME_SPEAKER));
            editLayout.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText("Operation not allowed");
            actionButton.setText(getString(R.string.marshall_adddevice_NEXT));
        }
    }

    protected void hideKeyboard() {
        // Needs the fragment attached, since the input service comes from getActivity, and uses
        // the edit field's window token, so bindViews must have run.
        InputMethodManager imm = (InputMethodManager) getActivity()

            .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void prepareState() {
        clearState();
    }

    public void bindViews() {
        setBackVisible(rootView, true);
        actionButton = rootView.findViewById(R.id.btn_function);
        nameEditText = rootView.findViewById(R.id.edit_email);
        currentNameText = rootView.findViewById(R.id.txt_cur_name);
        hintText = rootView.findViewById(R.id.txt_hint);
        editLayout = rootView.findViewById(R.id.layout_edit);
        // The editor is prefilled only with a non-empty name; otherwise it keeps the text it had,
        // since the root view is reused.
        if (device != null) {
            if (!StringUtils.isEmpty(device.Name)) {
                nameEditText.setText(device.Name);
            }
        }
        showStage(stateEditing);
    }

    private void clearState() {
    }

    /**
     * Compares ignoring case against every non-empty name in both registries and returns on the
     * first match; null input counts as free. For example, "Bedroom" matches a slave named
     * "BEDROOM".
     */
    public boolean isNameTaken(String preset) {
        String name = preset;
        if (name == null) return false;
        List<DeviceItem> masters = MasterDeviceRegistry.getInstance().getDevices();
        SlaveDeviceRegistry slaveReg = SlaveDeviceRegistry.getInstance();
        // The slave list is copied into an array first, so the loop walks a fixed snapshot.
        List<DeviceItem> slaveList = new java.util.ArrayList<>(slaveReg.getDevices());
        DeviceItem[] slaves = slaveList.toArray(new DeviceItem[0]);
        for (int i = 0; i < masters.size(); i++) {
            // Each entry has its own try, so an entry that throws, for example one with a null
            // Name, is skipped and the search goes on.
            try {
                DeviceItem m = masters.get(i);
                if (m != null) {
                    if (m.Name.length() > 0) {
                        if (name.equalsIgnoreCase(m.Name)) return true;
                    }
                }
            } catch (Exception e) {}
        }
        for (int i = 0; i < slaves.length; i++) {
            try {
                DeviceItem s = slaves[i];
                if (s != null) {
                    if (s.Name.length() > 0) {
                        if (name.equalsIgnoreCase(s.Name)) return true;
                    }
                }
            } catch (Exception e) {}
        }
        return false;
    }


    @Override
    public void onMore() {
        super.onMore();
    }

    @Override
    public void onBack() {
        super.onBack();
        // Hides the keyboard before popping this fragment off the back stack.
        hideKeyboard();
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN pans the window instead of resizing it when the keyboard opens; this needs
        // the activity to be present at onCreate.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated without a parent and reused on later visits, so the views keep their state,
            // including the edit text.
            rootView = inflater.inflate(R.layout.frag_product_rename, null);
        }
        device = WAApplication.instance.lastDevice;
        // Order matters: setListeners uses actionButton, which bindViews assigns.
        bindViews();
        setListeners();
        prepareState();
        setupCommonViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelled before super.onDestroy, so onFinish cannot fire later and change this
        // fragment's stage.
        if (renameTimer != null) {
            renameTimer.cancel();
            renameTimer = null;
        }
        hideKeyboard();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setListeners() {
        actionButton.setOnClickListener(this::onActionButtonClicked);
    }
}
