/*
 * Runs the last stage of adding a speaker: it shows that the speaker is connected, offers a
 * rename, then moves on. The field step drives a three-stage screen (connected, rename, renamed)
 * through the next button. Skip and the more action go straight to goToNext. A rename is
 * validated, sent as a master or a slave command with retries and a 20 s timer, then saved by
 * saveNewName. goToNext may first ask for the switch-network step. It then either leaves the
 * activity or checks Alexa login under userInfoTimer and opens AlexaReadyInfoFragment or
 * AmazonSplashFragment.
 */
package com.galsaza.view.pagesmsccontent.easylink.directlink;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsaza.action.AliasDeviceUpdater;
import com.galsaza.action.DeviceGroupActions;
import com.galsaza.action.alexa.AlexaManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaLoginStatus;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.SlaveDeviceRegistry;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.utils.alexa.AlexaCallback;
import com.galsaza.utils.alexa.AlexaProfileHelper;
import com.galsaza.utils.devicecache.DeviceCache;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.view.pagesmsccontent.amazon.AlexaReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.amazon.AmazonSplashFragment;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

import config.AppConfig;

import java.util.List;

public class RenameFragment extends DirectLinkBaseFragment {
    private View rootView = null;
    private Button nextButton;
    private Button skipButton;
    private EditText nameEdit;
    private TextView curNameText;
    private TextView hintText;
    private RelativeLayout editLayout;

    /**
     * Alias store keyed by device uuid; saveNewName writes the renamed device into it.
     */
    private AliasDeviceUpdater deviceStore = new AliasDeviceUpdater();

    public DeviceItem deviceItem;

    /**
     * Holds one of the STEP_ values; setStep keeps it and the widgets in sync, and handleStep
     * branches on it.
     */
    private int step;
    private String newName = null;
    /**
     * Shared by renameMaster and renameSlave and not reset here. Attempts at counts 0 to 3 go
     * ahead, so there are up to four tries before the stage moves on without saving.
     */
    private int retryCount = 0;

    private final int STEP_FINISHED = 3;
    private final int STEP_CONNECTED = 0;
    private final int STEP_RENAME = 1;
    private final int STEP_RENAMED = 2;

    /**
     * 20 s guard on the Alexa check started by checkAlexaAndNext. On expiry it hides the dialog
     * and calls getUserInfo with loggedIn false, so the flow continues without a token answer.
     * showDeviceFragment and showAlexaFragment cancel it.
     */
    private CountDownTimer userInfoTimer = new CountDownTimer(1000 * 20, 1000) {
        @Override
        public void onFinish() {

            if(getActivity() == null) {
                return;
            }

            Log.i("SPEAKER-UI", "---AliasSettingActivity getUserInfotimer超时");
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            getUserInfo(WAApplication.instance.lastDevice, false);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    };

    /**
     * 20 s guard restarted by each renameMaster attempt; on expiry the screen moves to the renamed
     * stage whatever the request's outcome. Once nulled by showRenamedStep, skip, more or
     * onDestroyView, renameMaster no longer restarts it.
     */
    private CountDownTimer renameTimer = new CountDownTimer(1000 * 20, 1000) {
        @Override
        public void onFinish() {
            Log.i("SPEAKER-UI", "---AliasSettingActivity setDeviceNameTimer超时");
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            showRenamedStep();
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    };

    private void returnToActivity() {
        ((LinkDeviceAddActivity) getActivity()).exitWithAnimation();
    }

    /**
     * Connected moves to the rename stage; rename reads the edit text and validates it; renamed
     * continues the flow. Any other step value does nothing.
     */
    private void handleStep() {
        if (this.step == STEP_CONNECTED) {
            setStep(STEP_RENAME);
        } else if (this.step == STEP_RENAME) {

            if (nameEdit != null) {
                Editable edit = nameEdit.getText();
                // A null Editable becomes an empty string, which validateAndRename rejects with a
                // toast.
                newName = edit != null ? edit.toString() : "";
            }

            validateAndRename();
        } else if (this.step == STEP_RENAMED) {
            goToNext();
        }
    }

    /**
     * Opens a 20 s timed dialog. The Alexa check runs only when alexaEnabled is set and the device
     * reports a non-empty alexa_ver; otherwise the dialog closes and the activity exits. A null
     * deviceItem returns before any of this.
     */
    private void checkAlexaAndNext() {
        DeviceItem device = deviceItem;
        if (device == null) {
            return;
        }

        boolean checkLogin = false;
        WAApplication.instance.showTimedDialog(getActivity(), 1000 * 20, null);
        if (AppConfig.alexaEnabled && !StringUtils.isEmpty(device.devStatus.alexa_ver)) {
            checkLogin = true;
            checkAlexaLogin(device);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            returnToActivity();
        }

        if (checkLogin && userInfoTimer != null) {
            userInfoTimer.start();
        }
    }

    /**
     * Cancels userInfoTimer so it cannot call getUserInfo again, then on the UI thread replaces
     * the content of vlink_add_frame with AlexaReadyInfoFragment, marked as device added.
     */
    private void showDeviceFragment(final DeviceItem item, final boolean loggedIn) {
        if (getActivity() != null) {
            if (userInfoTimer != null) {
                userInfoTimer.cancel();
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlexaReadyInfoFragment frag = new AlexaReadyInfoFragment();
                    DataInfo info = new DataInfo();
                    info.deviceItem = item;
                    info.frameId = R.id.vlink_add_frame;
                    frag.setDataInfo(info);
                    frag.setLoggedIn(loggedIn);
                    frag.setDeviceAdded(true);
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, false, true);
                }
            });
        }
    }

    /**
     * Same guard as showDeviceFragment, but adds AmazonSplashFragment with the loaded profile,
     * flagged as coming from the link flow.
     */
    private void showAlexaFragment(final DeviceItem item, final AlexaProfileInfo profileInfo) {
        if (getActivity() != null) {
            if (userInfoTimer != null) {
                userInfoTimer.cancel();
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AmazonSplashFragment frag = new AmazonSplashFragment();
                    DataInfo info = new DataInfo();
                    info.deviceItem = item;
                    info.frameId = R.id.vlink_add_frame;
                    frag.setDataInfo(info);
                    frag.setProfileInfo(profileInfo);
                    frag.setFromLinkDevice(true);
                    ((LinkDeviceAddActivity) getActivity()).addFragment(frag, false);
                }
            });
        }
    }

    /**
     * Each outcome hides the loading dialog. onLoggedIn forces loggedIn to true. onProfileLoaded
     * opens the splash when alexaSplashEnabled is set, else the device fragment. Not-logged-in and
     * error outcomes keep the caller's flag.
     */
    private void getUserInfo(final DeviceItem item, final boolean loggedIn) {

        WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);
        AlexaCallback alexaCallback = new AlexaCallback() {
            @Override
            public void onLoggedIn() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                showDeviceFragment(item, true);
            }

            @Override
            public void onProfileLoaded(AlexaProfileInfo profileInfo) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (AppConfig.alexaSplashEnabled) {
                    showAlexaFragment(item, profileInfo);
                } else {
                    showDeviceFragment(item, loggedIn);
                }
            }

            @Override
            public void onNotLoggedIn() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                showDeviceFragment(item, loggedIn);
            }

            @Override
            public void onError(Exception e) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                showDeviceFragment(item, loggedIn);
            }
        };

        AlexaProfileHelper.getUserInfo(item, alexaCallback);
    }

    private void goToNext() {

        if (getActivity() == null) {
            return;
        }

        // linkMode 0 goes straight to the Alexa check. Other modes check Alexa only once the phone
        // is off the device hotspot; while still on it, the switch-network step is shown instead.
        if (((LinkDeviceAddActivity) getActivity()).linkMode == 0) {
            checkAlexaAndNext();
        } else {
            if (!WifiUtils.isOnDeviceHotspot()) {
                checkAlexaAndNext();
            } else {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SWITCH_NETWORK);
            }
        }
    }

    private void onNextClick(View view) {
        handleStep();
    }

    private void onSkipClick(View view) {

        // Skipping drops renameTimer so it cannot change the stage later, then continues without
        // renaming.
        if (renameTimer != null) {
            renameTimer.cancel();
            renameTimer = null;
        }

        hideKeyboard();
        goToNext();
    }

    private void showRenamedStep() {
        // Cancelled and nulled before the stage switch, so the timer's onFinish cannot run setStep
        // a second time.
        if (renameTimer != null) {
            renameTimer.cancel();
            renameTimer = null;
        }

        setStep(STEP_RENAMED);
    }

    /**
     * Renames a slave through its master. Each failure raises retryCount and calls this again at
     * once; the call at count 4 gives up, closes the dialog and shows the renamed stage with
     * nothing saved.
     */
    private void renameSlave(final DeviceItem masterItem, final DeviceItem slaveItem, final String newName) {
        if (retryCount > 3) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            showRenamedStep();
            return;
        }

        DeviceGroupActions.setSlaveDeviceName(masterItem, slaveItem, newName, new EmptyCallback() {
            @Override
            public void onSuccess(Object obj) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // The stage switches before saving; the label shows the newName field set in
                // handleStep.
                showRenamedStep();
                saveNewName(newName, slaveItem);
            }

            @Override
            public void onFailure(Exception error) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                retryCount++;
                renameSlave(masterItem, slaveItem, newName);
            }
        });
    }

    /**
     * Retries like renameSlave, and each attempt restarts the full 20 s renameTimer. If the timer
     * fires first, a later success still saves the name. A failure while detached stops the
     * retries.
     */
    private void renameMaster(final DeviceItem item, final String newName) {
        if (retryCount > 3) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            showRenamedStep();
            return;
        }

        if (renameTimer != null) {
            renameTimer.cancel();
            renameTimer.start();
        }

        DeviceGroupActions.sendEncryptedCommand(item, newName, new EmptyCallback() {
            @Override
            public void onSuccess(Object result) {

                if (getActivity() == null) {
                    return;
                }

                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                showRenamedStep();
                saveNewName(newName, item);
            }

            @Override
            public void onFailure(Exception error) {

                if (getActivity() == null) {
                    return;
                }

                retryCount++;
                renameMaster(item, newName);
            }
        });
    }

    private void validateAndRename() {
        // Comparing with the current name before the duplicate check lets the user keep that name,
        // which the registries would otherwise match. That comparison is case-sensitive while
        // isNameExists ignores case: with current name "Kitchen", typing "kitchen" passes equals,
        // then isNameExists matches "Kitchen" and shows the name-exists toast.
        if (StringUtils.isEmpty(newName)) {
            WAApplication.instance.showToast(getActivity(), true, getString(R.string.marshall_adddevice_The_name_of_device_is_empty_));
        } else if (newName.equals(deviceItem.Name)) {
            showRenamedStep();
        } else if (!isValidName(newName)) {
            WAApplication.instance.showToast(getActivity(), true, getString(R.string.marshall_adddevice_Only_numbers__letters_and_underscore_are_allowed));
        } else if (isNameExists(newName)) {
            WAApplication.instance.showToast(getActivity(), true, getString(R.string.marshall_adddevice_Name_exists));
        } else {
            renameDevice(newName);
        }
    }

    private void saveNewName(String newName, DeviceItem item) {
        // Updates the in-memory item and the alias store keyed by uuid. Slaves listed under
        // the item's uuid then get the new name as RouterAlias.
        if (!newName.equals("") && item != null) {

            item.Name = newName;

            deviceStore.updateAliasDevice(item.uuid, item);

            List<DeviceItem> slaves = SlaveDeviceRegistry.getInstance().getDevicesByRouter(item.uuid);
            for (int i = 0; i < slaves.size(); i++) {
                DeviceItem slaveItem = slaves.get(i);
                slaveItem.RouterAlias = newName;
            }
        }
    }

    private void renameDevice(String alias) {
        if (StringUtils.isEmpty(alias)) {
            showRenamedStep();
            return;
        }

        if (deviceItem == null) {
            return;
        }

        WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);

        // When pendSlave is "slave" and isNetworkOffline is set, the rename goes through the
        // master found by deviceItem.Router, only if deviceItem's uuid is in the slave registry. A
        // missing slave or master closes the dialog and stays in the rename stage. "slave" with
        // the flag unset, and "master", both use renameMaster. Any other value also closes the
        // dialog and stays.
        if (deviceItem.pendSlave.equals("slave")) {

            if (WAApplication.instance.isNetworkOffline) {
                DeviceItem slaveItem = SlaveDeviceRegistry.getInstance().getDevice(deviceItem.uuid);
                if (slaveItem != null) {
                    DeviceItem masterItem = MasterDeviceRegistry.getInstance().findDevice(deviceItem.Router);
                    if (masterItem != null) {
                        // Passes deviceItem itself; the registry lookup only confirms the slave is
                        // listed.
                        renameSlave(masterItem, deviceItem, alias);
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            } else {
                renameMaster(deviceItem, alias);
            }
        } else if (deviceItem.pendSlave.equals("master")) {
            renameMaster(deviceItem, alias);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    /**
     * Only the widgets change. Connected shows the skip-labelled more button and the current name.
     * Rename shows the edit box, selecting all text on focus. Renamed shows newName.
     */
    private void setStep(int step) {
        this.step = step;
        if (step == STEP_CONNECTED) {
            setMoreVisible(rootView, true);
            setTitle(rootView, getString(R.string.marshall_devicelist_SETUP));
            editLayout.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getString(R.string.marshall_devicelist_Your_speaker_is_now_connected_));
            nextButton.setText(getString(R.string.marshall_devicelist_RENAME));
            curNameText.setText(deviceItem.Name);
        } else if (step == STEP_RENAME) {
            setMoreVisible(rootView, false);
            setTitle(rootView, getString(R.string.marshall_devicelist_RENAME_SPEAKER));
            nameEdit.setSelectAllOnFocus(true);
            editLayout.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.GONE);
            nextButton.setText(getString(R.string.marshall_adddevice_NEXT));
        } else if (step == STEP_RENAMED) {
            setMoreVisible(rootView, false);
            setTitle(rootView, getString(R.string.marshall_devicelist_RENAME_SPEAKER));
            editLayout.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(getString(R.string.marshall_devicelist_Your_speaker_is_now_renamed_));
            nextButton.setText(getString(R.string.marshall_adddevice_NEXT));

            curNameText.setText(newName);
        }
    }

    /**
     * A token msg of "login" counts as logged in; anything else, including "not login", does not.
     * Both outcomes and token errors continue into getUserInfo.
     */
    private void checkAlexaLogin(final DeviceItem device) {

        AlexaManager.getUserInfo(device, "ALEXA", new AlexaManager.TokenCallback() {
            @Override
            public void onTokenError(int errorCode, Exception e) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                getUserInfo(device, false);
            }

            @Override
            public void onTokenReceived(AlexaLoginStatus alexaStatus) {

                boolean loggedIn = false;

                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (alexaStatus.msg.equals("login")) {
                    loggedIn = true;
                } else if (alexaStatus.msg.equals("not login")) {
                    loggedIn = false;
                } else {
                    loggedIn = false;
                }

                getUserInfo(device, loggedIn);
            }
        });
    }

    /**
     * Next runs the stage machine; skip bypasses the rename.
     */
    public void bindClickListeners() {
        nextButton.setOnClickListener(view -> onNextClick(view));

        skipButton.setOnClickListener(view -> onSkipClick(view));
    }

    /**
     * hideKeyboard
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if ((imm != null & imm.isActive())) {
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void loadExtra() {
    }

    public void initData() {
        loadExtra();
    }

    /**
     * Needs rootView inflated and deviceItem set, because it looks up the views and
     * setStep(STEP_CONNECTED) reads deviceItem.Name.
     */
    public void initViews() {

        setBackVisible(rootView, false);
        setMoreVisible(rootView, true);

        setMoreButtonBackground(rootView, null);
        setMoreButtonText(rootView, getString(R.string.marshall_adddevice_SKIP));

        nextButton = rootView.findViewById(R.id.btn_function);
        skipButton = rootView.findViewById(R.id.btn_skip);
        nameEdit = rootView.findViewById(R.id.edit_email);
        curNameText = rootView.findViewById(R.id.txt_cur_name);
        hintText = rootView.findViewById(R.id.txt_hint);
        editLayout = rootView.findViewById(R.id.layout_edit);

        ImageView imagview = rootView.findViewById(R.id.dev_img);

        if (this.deviceItem != null) {
            // Prefills the current name, so submitting it unchanged takes the equal-name shortcut.
            if (!StringUtils.isEmpty(deviceItem.Name)) {
                nameEdit.setText(deviceItem.Name);
            }
        }

        DeviceItem device = this.deviceItem;
        // ModuleColor 0 and 1 select two speaker images; any other value, or no device, gets the
        // default image.
        if (device != null && device.devStatus.ModuleColor == 0) {
            imagview.setImageResource(R.drawable.deviceaddflow_devicesetup_003);
        } else if (device != null && device.devStatus.ModuleColor == 1) {
            imagview.setImageResource(R.drawable.deviceaddflow_devicesetup_003_white);
        } else {
            imagview.setImageResource(R.drawable.deviceaddflow_devicesetup_001);
        }

        setStep(STEP_CONNECTED);
    }

    /**
     * 檢測名字是否存在
     */
    public boolean isNameExists(String name) {

        if (null == name) {
            return false;
        }

        // Searches the master and then the slave registry, ignoring case. Items with an empty Name
        // are skipped, and any item that throws, for example one with a null Name, is skipped by
        // the catch.
        boolean bExist = false;

        List<DeviceItem> deviceList = MasterDeviceRegistry.getInstance().getDevices();
        // The slave collection is copied to an array before scanning.
        DeviceItem[] slaveDevices = SlaveDeviceRegistry.getInstance().getDevices().toArray(new DeviceItem[0]);

        for (int i = 0; i < deviceList.size(); i++) {
            try {
                DeviceItem item = deviceList.get(i);
                if (null != item && item.Name.length() > 0) {
                    if (name.equalsIgnoreCase(item.Name)) {
                        bExist = true;
                        // The break leaves only the master loop; the slave loop still runs but
                        // cannot reset bExist.
                        break;
                    }
                }
            } catch (Exception e) {
                continue;
            }
        }

        for (int i = 0; i < slaveDevices.length; i++) {
            try {
                DeviceItem item = slaveDevices[i];
                if (null != item && item.Name.length() > 0) {
                    if (name.equalsIgnoreCase(item.Name)) {
                        bExist = true;
                        break;
                    }
                }

            } catch (Exception e) {
                continue;
            }
        }

        return bExist;
    }

    private boolean isValidName(String name) {
        return true;
    }

    @Override
    public void onMoreAction() {
        super.onMoreAction();

        // The more button, labelled SKIP in initViews, behaves like the skip button.
        if (renameTimer != null) {
            renameTimer.cancel();
            renameTimer = null;
        }

        hideKeyboard();
        goToNext();
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pans the window rather than resizing it when the keyboard opens over the name field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // With deviceCacheEnabled set, the device selected in the activity becomes DeviceCache's
        // current device.
        if (AppConfig.deviceCacheEnabled) {
            DeviceItem d = ((LinkDeviceAddActivity) getActivity()).getSelectedDevice();
            DeviceCache.INSTANCE.setCurrentDevice(d);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_rename_android_o, null);
        }

        // Reads the selected device again on each view creation, before initViews uses it;
        // initViews must run before bindClickListeners, which needs the buttons it finds.
        deviceItem = ((LinkDeviceAddActivity) getActivity()).getSelectedDevice();
        initViews();

        bindClickListeners();
        initData();
        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {

        // userInfoTimer is cancelled but kept, so it can start again; renameTimer is dropped for
        // good.
        if (userInfoTimer != null) {
            userInfoTimer.cancel();
        }

        if (renameTimer != null) {
            renameTimer.cancel();
            renameTimer = null;
        }

        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
