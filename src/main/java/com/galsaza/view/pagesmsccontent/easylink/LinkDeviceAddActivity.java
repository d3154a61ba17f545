/*
 * Runs the device setup flow as one activity that swaps step fragments inside
 * R.id.vlink_add_frame. onCreate picks the first screen from the launch intent's extras (link
 * loader, Alexa settings screens, no wifi, no Bluetooth, direct link) or, with none of them, from
 * AppConfig's BLE and direct-link flags. The steps then move on through showStep or
 * showStepWithOptions, which turn a STEPLINK value into a new fragment and replace the frame's
 * content. State the steps share (selected device, network index, Alexa and firmware info) lives
 * on this instance, while the static fields outlive it. A wifi receiver registered in onCreate and
 * removed in onDestroy forwards wifi on and off to the current fragment, and onKeyDown routes back
 * presses to it.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lp.ble.manager.LpBleServiceManager;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ApScanItem;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaLoginStatus;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.utils.DeviceIconInflater;
import com.galsaza.utils.statusbar.StatusBarConfig;
import com.galsaza.view.pagesmsccontent.amazon.AlexaLanguageFragment;
import com.galsaza.view.pagesmsccontent.amazon.AlexaLogoutFragment;
import com.galsaza.view.pagesmsccontent.amazon.AlexaReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.amazon.AmazonBaseFragment;
import com.galsaza.view.pagesmsccontent.amazon.AmazonLoginFailedFragment;
import com.galsaza.view.pagesmsccontent.amazon.AmazonLoginFragment;
import com.galsaza.view.pagesmsccontent.amazon.AmazonSplashFragment;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;
import com.galsaza.view.pagesmsccontent.easylink.ble.model.BleConfigFrame;
import com.galsaza.view.pagesmsccontent.easylink.ble.ui.BleConnectFailedFragment;
import com.galsaza.view.pagesmsccontent.easylink.ble.ui.BleConnectFragment;
import com.galsaza.view.pagesmsccontent.easylink.ble.ui.WifiPasswordFragment;
import com.galsaza.view.pagesmsccontent.easylink.directlink.DirectChooseNetworkFragment;
import com.galsaza.view.pagesmsccontent.easylink.directlink.DirectConnectFailedFragment;
import com.galsaza.view.pagesmsccontent.easylink.directlink.DirectInputPasswordFragment;
import com.galsaza.view.pagesmsccontent.easylink.directlink.DirectLinkFragment;
import com.galsaza.view.pagesmsccontent.easylink.directlink.DirectResearchFragment;
import com.galsaza.view.pagesmsccontent.easylink.directlink.DirectSelectDeviceFragment;
import com.galsaza.view.pagesmsccontent.easylink.directlink.DirectSwitchNetworkFragment;
import com.galsaza.view.pagesmsccontent.easylink.directlink.FragDirectAlmostDone;
import com.galsaza.view.pagesmsccontent.easylink.directlink.FragDirectChooseDevice;
import com.galsaza.view.pagesmsccontent.easylink.directlink.OtherNetworkFragment;
import com.galsaza.view.pagesmsccontent.easylink.directlink.RenameFragment;
import com.galsaza.view.pagesmsccontent.firmware.FirmwareInfo;
import com.galsaza.view.pagesmsccontent.firmwareupgrade.RebootingFragment;
import com.galsaza.view.pagesmsccontent.firmwareupgrade.UpdateCompleteFragment;
import com.galsaza.view.pagesmsccontent.firmwareupgrade.UpdateStartFragment;
import com.galsaza.view.pagesmsccontent.welcome.DirectIntroduceGroupFragment;
import com.zoundindustries.marshallvoice.R;
import config.AppConfig;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import androidx.core.view.LayoutInflaterCompat;

import java.util.List;

/**
 * TargetApi only tells lint that KitKat-level calls are intended and adds no runtime guard, which
 * is why setupWindowStyle tests SDK_INT itself.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class LinkDeviceAddActivity extends FragmentActivity {


    /**
     * Static, so the value is shared by every instance and survives finish(); a later launch sees
     * whatever was left here, because onCreate does not reset this field or linkInProgress.
     */
    public static ApScanItem sharedDevice;
    public static boolean linkInProgress = false;

    /**
     * Global flag to allow/disallow direct link
     */
    public static boolean allowDirectLink = true;
    /**
     * Global flag to allow/disallow ble link
     */
    public static boolean allowBleLink = true;
    /**
     * Stored by reference: setDeviceList and getDeviceList pass the same list object, so changes
     * made through one caller's copy are seen by later callers.
     */
    private List<ApScanItem> deviceList;
    /**
     * Set once registerWifiReceiver has registered, so repeated calls register the receiver only
     * once, and unregisterWifiReceiver skips unregistering a receiver that was never registered.
     */
    private boolean receiverRegistered = false;
    public String deviceNameText = "";

    /**
     * BLE
     */
    public static String pendingSsid = "";
    public static String pendingPassword = "";
    /**
     * True only after a launch with the "LinkLoader" extra. Each other onCreate branch sets it
     * false, but a null intent returns before any branch, so the static keeps its value from the
     * previous launch.
     */
    public static boolean linkLoaderMode = false;
    /**
     * Static, so a new launch starts from a stale value unless onCreate resets it. onCreate resets
     * this field, linkLoaderMode and the two allow flags; pendingSsid and pendingPassword keep
     * their values.
     */
    public static int initialStep = 0;
    /**
     * Static, so getLinkCallback works without a reference to this activity and the callback
     * persists across activity instances until setLinkCallback replaces it.
     */
    private static BleConfigFrame linkCallback;
    /**
     * Used with a strict greater-than test, which allows four requests: permissionRetries goes
     * 0→1, 1→2, 2→3 and 3→4, and at 4 the method returns.
     */
    private final int maxRetries = 3;
    public boolean bleLinkEnabled = false;
    public String currentLabel = "";
    public String ssidHint = "";
    public String passwordHint = "";
    private boolean connectionReady;
    /**
     * Stays 0 until setNetworkIndex is called.
     */
    private int networkIndex;
    private String deviceName = "";
    private DeviceItem selectedDevice;
    /**
     * Counted per activity instance, so each new launch starts again with four permission
     * requests.
     */
    private int permissionRetries;
    private FirmwareInfo stepState;
    private AlexaProfileInfo alexaProfile;
    private AlexaLoginStatus alexaInfo;
    long lastWifiEventTime = 0;
    /**
     * The filter also delivers NETWORK_STATE_CHANGED_ACTION, but only WIFI_STATE_CHANGED_ACTION is
     * acted on. Receivers registered this way run on the main thread, so the fragment manager can
     * be used directly.
     */
    BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {

            String action = intent.getAction();

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // The default 0 equals WifiManager.WIFI_STATE_DISABLING, so a missing extra
                // matches neither case. The ENABLING, DISABLING and UNKNOWN states are ignored
                // too, and only the final DISABLED or ENABLED state reaches the current fragment.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        onWifiDisabled();
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        onWifiEnabled();
                        break;
                }
            }
        }
    };

    public static BleConfigFrame getLinkCallback() {
        return linkCallback;
    }

    private String sessionToken = "";

    /**
     * Returns false, so setupWindowStyle only sets the soft-input mode and translateHeaderMenu
     * returns at once.
     */
    public static boolean isTranslucentSupported() {
        return false;
    }

    public List<ApScanItem> getDeviceList() {
        return deviceList;
    }

    /**
     * Set to 1 for the "direct_link" extra and 0 for the AppConfig BLE path; the other launches
     * leave it at its int default of 0.
     */
    public int linkMode;

    /**
     * Runs on each onResume. A request is made only while the permission is missing, and a grant
     * stops further requests without using up the counter. Request code 1 is the code checked in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (permissionRetries > maxRetries)
            return;
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionRetries++;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    private void setupWindowStyle() {
        if (!isTranslucentSupported()) {
            // ADJUST_NOTHING keeps the window from resizing or panning when the keyboard opens, so
            // the step layouts have to keep their inputs visible on their own.
            getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            return;
        }

        // FLAG_TRANSLUCENT_STATUS exists from API 19, so the status and navigation bar tinting is
        // applied only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentFlag(true);
            StatusBarConfig config = new StatusBarConfig(this);
            config.setStatusBarTintEnabled(true);
            config.setNavigationBarTintEnabled(true);
            config.setStatusBarTintColor(0);
            config.setNavigationBarTintColor(0);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Passes through whatever createStepFragment returns, including null, which replaceFragment
     * then ignores.
     */
    private Fragment getFragmentForStep(STEPLINK step) {
        Fragment fragment = createStepFragment(step);

        return fragment != null ? fragment : null;
    }

    /**
     * Builds a new fragment on each call, so showing a step again starts from a fresh instance.
     * LINK_DIRECT_NO_DEVICE is the only constant without a case and yields null, so showing it
     * leaves the frame unchanged. A null step throws NullPointerException at the switch.
     */
    private Fragment createStepFragment(STEPLINK step) {
        switch (step) {
            case LINK_DEVICES_SEARCH:
                return new EasyLinkSearchFragment();
            case LINK_NOWIFI:
                return new EasyLinkNoWifiFragment();
            case LINK_DIRECT_SELECT_DEVICE:
                return new FragDirectChooseDevice();
            case LINK_DIRECT_ALMOST_DONE:
                return new FragDirectAlmostDone();
            case LINK_DIRECT_CONNECT_FAILED:
                return new DirectConnectFailedFragment();
            case LINK_DIRECT_RESEARCH:
                return new DirectResearchFragment();
            case LINK_DIRECT_CHOOSE_NETWORK:
                return new DirectChooseNetworkFragment();
            case LINK_DIRECT_LINK_DEVICE:
                return new DirectLinkFragment();
            case LINK_DIRECT_LINK_OTHER_NETWORK:
                return new OtherNetworkFragment();
            case LINK_DIRECT_INPUT_PASSWORD:
                return new DirectInputPasswordFragment();
            case LINK_DIRECT_RENAME_DEVICE:
                return new RenameFragment();
            case LINK_DIRECT_SWITCH_NETWORK:
                return new DirectSwitchNetworkFragment();
            case LINK_BLE_INPUT_PWD:
                return new WifiPasswordFragment();
            case LINK_BLE_CONNECTING:
                return new BleConnectFragment();
            case LINK_BLE_FAILED:
                return new BleConnectFailedFragment();
            case LINK_BLE_OPEN:
                return new EasyLinkOpenBleFragment();
            case LINK_UPGRADE_START:
                return new UpdateStartFragment();
            case LINK_UPGRADE_REBOOT:
                return new RebootingFragment();
            case LINK_UPGRADE_DONE:
                return new UpdateCompleteFragment();
        }
        return null;
    }

    private void registerWifiReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            this.registerReceiver(wifiStateReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Replaces the static callback for every later getLinkCallback caller, whichever instance set
     * it.
     */
    public static void setLinkCallback(BleConfigFrame cb) {
        linkCallback = cb;
    }

    /**
     * Reads the window attributes, changes only the translucent-status bit and writes them back
     * with setAttributes so the window applies them; with on=false, flags &= ~bits clears just
     * that bit and leaves the other flags as they were.
     */
    private void setTranslucentFlag(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void unregisterWifiReceiver() {
        if (receiverRegistered) {
            // The receiverRegistered guard matters because unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            this.unregisterReceiver(wifiStateReceiver);
        }
    }

    /**
     * When translucency is on, this moves the first two children of view down by the status bar
     * inset. The view must be a ViewGroup with at least two children and its context must be an
     * Activity, or the casts fail.
     */
    public static void translateHeaderMenu(View view) {
        if (!isTranslucentSupported()) {
            return;
        }
        StatusBarConfig config = new StatusBarConfig((Activity) view.getContext());
        int height = config.getConfig().getPixelInsetTop(false);
        ((ViewGroup) view).getChildAt(0).setTranslationY((float) height);
        ((ViewGroup) view).getChildAt(1).setTranslationY((float) height);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getNetworkIndex() {
        return networkIndex;
    }

    /**
     * Re-reads the device from the registry by uuid on every call and replaces the stored
     * reference when the registry has it. Callers get the registry's current instance for that
     * uuid, or the last known one while it is absent.
     */
    public DeviceItem getSelectedDevice() {
        if (selectedDevice != null) {
            DeviceItem current = MasterDeviceRegistry.getInstance().findDevice(selectedDevice.uuid);
            if (current != null) {
                selectedDevice = current;
            }
        }
        return selectedDevice;
    }

    public AlexaLoginStatus getAlexaInfo() {
        return alexaInfo;
    }

    public AlexaProfileInfo getAlexaProfile() {
        return alexaProfile;
    }

    public boolean isConnectionReady() {
        return connectionReady;
    }

    public FirmwareInfo getStepState() {
        return stepState;
    }

    /**
     * overridePendingTransition has to follow finish(). Enter 0 means no enter animation, and
     * push_right_out is played as this activity leaves.
     */
    public void exitWithAnimation() {
        finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    /**
     * Always adds the step to the back stack and animates it; onCreate uses showStepWithOptions
     * with false, false instead, so the first screen is not a back stack entry.
     */
    public void showStep(STEPLINK step) {
        Fragment fragment = getFragmentForStep(step);
        replaceFragment(fragment, true, true);
    }

    public void showStepWithOptions(final STEPLINK step, final boolean addToBackStack, final boolean animated) {
        Fragment fragment = getFragmentForStep(step);
        replaceFragment(fragment, addToBackStack, animated);
    }

    /**
     * Despite its name, it replaces the frame's content as replaceFragment does, and it always
     * sets the slide animations. runOnUiThread runs the transaction at once on the UI thread and
     * posts it otherwise, so worker threads may call this; a null fragment makes the call a no-op.
     */
    public void addFragment(final Fragment fragment, final boolean addToBackStack) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment == null) return;
                FragmentTransaction fragmentTransaction = LinkDeviceAddActivity.this.getSupportFragmentManager().beginTransaction();
                if (fragmentTransaction == null) return;
                // The first two animations play when the transaction runs, and the last two play
                // when it is popped from the back stack.
                fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_out, R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_out);
                fragmentTransaction.replace(R.id.vlink_add_frame, fragment);
                if (addToBackStack) {
                    fragmentTransaction.addToBackStack(null);
                }
                fragmentTransaction.commit();

            }

        });
    }

    /**
     * Same flow as addFragment, with animated deciding only whether the slide animations are set;
     * with addToBackStack false, back cannot return to the fragment being replaced.
     */
    public void replaceFragment(final Fragment fragment, final boolean addToBackStack, final boolean animated) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment == null) return;
                FragmentTransaction fragmentTransaction = LinkDeviceAddActivity.this.getSupportFragmentManager().beginTransaction();
                if (fragmentTransaction == null) return;
                if (animated)
                    fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_out, R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_out);
                fragmentTransaction.replace(R.id.vlink_add_frame, fragment);
                if (addToBackStack) {
                    fragmentTransaction.addToBackStack(null);
                }
                fragmentTransaction.commit();

            }

        });
    }

    public void setDeviceList(List<ApScanItem> list) {
        deviceList = list;
    }

    public void setDeviceName(String name) {
        deviceName = name;
    }

    public void setNetworkIndex(int index) {
        networkIndex = index;
    }

    /**
     * Also stores the item on WAApplication.instance.lastDevice so it can be reached outside this
     * activity; passing null clears both references.
     */
    public void setSelectedDevice(DeviceItem item) {
        selectedDevice = item;
        WAApplication.instance.lastDevice = item;
    }

    public void setAlexaInfo(AlexaLoginStatus info) {
        alexaInfo = info;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context sends every view inflated in this activity through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void setAlexaProfile(AlexaProfileInfo profile) {
        alexaProfile = profile;
    }

    public void setConnectionReady(boolean ready) {
        connectionReady = ready;
    }

    public void setStepState(FirmwareInfo state) {
        stepState = state;
    }

    private boolean finishing;

    /**
     * Forwards wifi-on to the fragment in the step frame; when the frame is empty, or holds a
     * fragment that is not an EasyLinkBaseFragment, nothing happens.
     */
    public void onWifiEnabled() {

        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
        if (fragment == null) return;
        if (fragment instanceof EasyLinkBaseFragment) {
            ((EasyLinkBaseFragment) fragment).onWifiChecked();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory is installed before super.onCreate and setContentView, so the activity
        // layout and every step layout inflated later pass through DeviceIconInflater.
        LayoutInflaterCompat.setFactory2(getLayoutInflater(), new DeviceIconInflater(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_link_add);
        initialStep = 0;
        // Each setup may start one BLE check and one BLE connect again.
        allowDirectLink = true;
        allowBleLink = true;
        setupWindowStyle();
        // Registration happens before the intent is checked, so even a launch that shows no screen
        // keeps the receiver until onDestroy.
        registerWifiReceiver();
        Intent intent = getIntent();
        if (intent == null) return;
        // Extras are tested in this order and the first key present wins: an intent with both
        // "nowifi" and "direct_link" shows LINK_NOWIFI.
        if (intent.hasExtra("LinkLoader")) {
            linkLoaderMode = true;
            showStepWithOptions(STEPLINK.LINK_DEVICES_SEARCH, false, false);
        } else if (intent.hasExtra("AlexaLanguageFromSetting")) {
            linkLoaderMode = false;
            AlexaLanguageFragment fragment = new AlexaLanguageFragment();
            // If the extra holds no serializable value, null is handed to the fragment; another
            // type would throw ClassCastException here.
            DataInfo dataInfo = (DataInfo) intent.getSerializableExtra("AlexaLanguageFromSetting");
            fragment.setDeviceInfo(dataInfo);
            fragment.setEditMode(true);
            replaceFragment(fragment, false, false);

        } else if (intent.hasExtra("AlexaSignOutFromSetting")) {
            linkLoaderMode = false;
            AlexaLogoutFragment fragment = new AlexaLogoutFragment();
            DataInfo dataInfo = (DataInfo) intent.getSerializableExtra("AlexaSignOutFromSetting");
            fragment.setDeviceInfo(dataInfo);
            fragment.setSignedOut(true);
            replaceFragment(fragment, false, false);
        } else if (intent.hasExtra("AlexaSignInFromSetting")) {
            linkLoaderMode = false;
            // Without an "AlexaSplash" extra the default false applies and the ready-info screen
            // is shown.
            boolean splash = intent.getBooleanExtra("AlexaSplash", false);
            if (splash) {
                AmazonSplashFragment fragment = new AmazonSplashFragment();
                DataInfo dataInfo = (DataInfo) intent.getSerializableExtra("AlexaSignInFromSetting");
                fragment.setDataInfo(dataInfo);
                fragment.setFromLinkDevice(false);
                fragment.setLinkFlow(true);
                AlexaProfileInfo profileInfo = (AlexaProfileInfo) intent.getSerializableExtra("AlexaProfileInfo");
                fragment.setProfileInfo(profileInfo);
                // Unlike the other first screens, the splash goes on the back stack, so
                // onKeyDown's back-stack branch handles back from it.
                replaceFragment(fragment, true, false);
            } else {
                AlexaReadyInfoFragment fragment = new AlexaReadyInfoFragment();
                DataInfo dataInfo = (DataInfo) intent.getSerializableExtra("AlexaSignInFromSetting");
                fragment.setDataInfo(dataInfo);
                fragment.setDeviceAdded(false);
                fragment.setDeviceLinked(true);
                replaceFragment(fragment, false, false);
            }


        } else if (intent.hasExtra("nowifi")) {
            linkLoaderMode = false;
            showStepWithOptions(STEPLINK.LINK_NOWIFI, false, false);
        } else if (intent.hasExtra("nobt")) {
            linkLoaderMode = false;
            EasyLinkOpenBleFragment fragment = new EasyLinkOpenBleFragment();
            String from = intent.getStringExtra("nobt");
            // Only the value "home" enables setBleEnabled(true); any other value, or none, leaves
            // the fragment's default.
            if ("home".equals(from)) {
                fragment.setBleEnabled(true);
            }
            replaceFragment(fragment, false, false);
        } else if (intent.hasExtra("direct_link")) {
            linkLoaderMode = false;
            linkMode = 1;
            showStepWithOptions(STEPLINK.LINK_DIRECT_SELECT_DEVICE, false, false);
        } else {
            linkLoaderMode = false;
            // BLE takes precedence over direct link. If both AppConfig flags are false, no
            // fragment is shown and the frame stays empty.
            boolean useBle = AppConfig.useBleLink;
            if (useBle) {
                linkMode = 0;
                showStepWithOptions(STEPLINK.LINK_BLE_INPUT_PWD, false, false);
            } else {
                boolean direct = AppConfig.useDirectLink;
                if (direct)
                    showStepWithOptions(STEPLINK.LINK_DIRECT_SELECT_DEVICE, false, false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before super.onDestroy, and the BLE service manager is released
        // after it, on each destruction of this activity.
        unregisterWifiReceiver();
        super.onDestroy();
        LpBleServiceManager.getInstance().release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With back stack entries, an EasyLinkBaseFragment outside the listed classes gets
        // onBackAction and an AmazonBaseFragment gets onBackClick, and the key is consumed. Every
        // other case falls through to the second lookup below.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
                    if (fragment instanceof EasyLinkBaseFragment) {
                        // The listed classes skip the first branch and reach the second lookup.
                        // None of them is named there, so the method returns false without calling
                        // their handlers.
                        if (fragment instanceof DirectChooseNetworkFragment ||
                                fragment instanceof DirectLinkFragment ||
                                fragment instanceof FragDirectAlmostDone ||
                                fragment instanceof DirectIntroduceGroupFragment ||
                                fragment instanceof AmazonLoginFailedFragment ||
                                fragment instanceof UpdateStartFragment ||
                                fragment instanceof AmazonLoginFragment ||
                                fragment instanceof DirectConnectFailedFragment ||
                                fragment instanceof UpdateCompleteFragment
                        ) {
                            // these steps ignore back while on the back stack
                        } else {
                            ((EasyLinkBaseFragment) fragment).onBackAction();
                            return true;
                        }
                    } else if (fragment instanceof AmazonBaseFragment) {
                        ((AmazonBaseFragment) fragment).onBackClick();
                        return true;
                    }
                }
                Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
                // These cover screens onCreate can show first without a back stack entry. They get
                // their own handler, yet false is still returned, so the key is not consumed. An
                // empty frame fails every instanceof test and also returns false.
                if (fragment instanceof DirectSelectDeviceFragment ||
                        fragment instanceof WifiPasswordFragment ||
                        fragment instanceof FragDirectChooseDevice) {
                    ((EasyLinkBaseFragment) fragment).onBackAction();
                } else if (fragment instanceof AlexaReadyInfoFragment ||
                        fragment instanceof AlexaLogoutFragment ||
                        fragment instanceof AlexaLanguageFragment) {
                    ((AmazonBaseFragment) fragment).onBackClick();
                }
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This activity itself requests only the storage permissions with code 1. An interrupted
        // request delivers empty arrays, which the length check skips.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                // permissions and grantResults are parallel arrays, so index i pairs each
                // permission with its result; location and BLUETOOTH_SCAN outcomes are only
                // logged.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                        // storage results need no handling here
                    } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            DebugLog.logUi("LinkDeviceAddActivity:checkPermission:checkSelfPermission: ACCESS_FINE_LOCATION denied");
                        } else {
                            DebugLog.logUi("LinkDeviceAddActivity:checkPermission:checkSelfPermission: authorized");
                        }
                    } else if (Manifest.permission.BLUETOOTH_SCAN.equals(permission)) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            DebugLog.logUi("LinkDeviceAddActivity:checkPermission:checkSelfPermission: BLUETOOTH_SCAN denied");
                        }
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The multicast lock is acquired on each resume, while the permission request stays
        // limited by permissionRetries.
        requestStoragePermission();

        ((WAApplication) getApplication()).acquireMulticastLock();
    }

    /**
     * On wifi-off the current step's onStepEnter is called again, so the step repeats its entry
     * handling; fragments that are not EasyLinkBaseFragment get nothing.
     */
    public void onWifiDisabled() {

        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
        if (fragment == null) return;
        if (fragment instanceof EasyLinkBaseFragment) {
            ((EasyLinkBaseFragment) fragment).onStepEnter();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Setup steps that createStepFragment turns into fragments. desc is a readable label that is
     * stored but not read in this class.
     */
    public enum STEPLINK {
        LINK_UPGRADE_START("start upgrade"),
        LINK_UPGRADE_REBOOT("reboot device"),
        LINK_UPGRADE_DONE("upgrade done"),
        LINK_DEVICES_SEARCH("device search for 2 seconds"),
        LINK_NOWIFI("please open wifi"),
        LINK_DIRECT_SELECT_DEVICE("direct select your device"),
        LINK_DIRECT_CHOOSE_NETWORK("direct choose your network"),
        LINK_DIRECT_ALMOST_DONE("direct almost done"),
        LINK_DIRECT_CONNECT_FAILED("direct connect failed"),
        LINK_DIRECT_RESEARCH("direct research"),
        LINK_DIRECT_NO_DEVICE("direct no device"),
        LINK_DIRECT_LINK_OTHER_NETWORK("make device to link other network"),
        LINK_DIRECT_INPUT_PASSWORD("input password"),
        LINK_DIRECT_RENAME_DEVICE("rename device"),
        LINK_DIRECT_LINK_DEVICE("direct link to device"),
        LINK_DIRECT_SWITCH_NETWORK("switch network for device"),
        LINK_BLE_OPEN("please open ble"),
        LINK_BLE_INPUT_PWD("input password for BLE link"),
        LINK_BLE_CONNECTING("connecting for BLE link"),
        LINK_BLE_FAILED("connecting for BLE link"),
        ;

        private String desc;

        STEPLINK(String desc) {
            this.desc = desc;
        }
    }

}
