/*
 * Hosts the welcome and onboarding steps as fragments in R.id.activity_content and tracks Wi-Fi
 * and Bluetooth state for them. onCreate registers a broadcast receiver that updates the
 * wifiEnabled and bleEnabled flags, then requestStartupPermissions asks for location, Bluetooth
 * and storage permissions; once they are settled, checkBluetoothAndPrompt updates bleEnabled or
 * shows a toast. Fragments move between steps through showStep, which maps a STEPLINK to a new
 * fragment and commits it on the UI thread, and through goNextOrNoWifi and goNextOrBle, which open
 * the device-add activity only when both flags are true. onDestroy unregisters the receiver.
 */
package com.galsaza.view.pagesmsccontent.welcome;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lp.ble.manager.LpBleServiceManager;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.DeviceBuild;
import com.galsaza.utils.PermissionUtils;
import com.galsaza.view.pagesmsccontent.FragmentHelper;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

import config.AppConfig;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class WelcomeStayUpdatedActivity extends FragmentActivity {
    long timestamp = 0;

    /**
     * Guards against registering stateReceiver twice in registerNetworkReceiver.
     */
    private boolean receiverRegistered = false;
    private boolean wifiEnabled;
    private boolean bleEnabled;
    private boolean wifiConnected;


    /**
     * Counts repeated location requests after a denial and is never reset, so the limit applies to
     * the whole life of this activity.
     */
    private int permissionRetryCount = 0;

    //检查蓝牙是否可以用
    private void checkBluetoothAndPrompt() {
        // Without the Bluetooth LE feature the method returns after the toast, so bleEnabled keeps
        // its previous value, which starts as false.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            WAApplication.instance.showToast(this, true, WAApplication.instance.
                    getString(R.string.marshall_content_Enable_Bluetooth_on_your_phone__tablet_or_computer_));
            return;
        }
        // Below Lollipop the flag is not updated either, so goNextOrBle always shows the
        // open-Bluetooth step there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // When the BLE service manager is not ready the user is told to turn Bluetooth on, and
        // bleEnabled is left unchanged until a broadcast or a later check updates it.
        if (!LpBleServiceManager.getInstance().isReady()) {
            WAApplication.instance.showToast(this, true, WAApplication.instance.
                    getString(R.string.marshall_adddevice_Go_to_settings_on_this_device__turn_on_Bluetooth_and_try_again_));

        } else {
            updateBleState();
        }
    }

    private void updateBleState() {
        if (!LpBleServiceManager.getInstance().isReady()) {
            bleEnabled = false;
        } else {
            bleEnabled = true;
        }
    }


    /**
     * Each STEPLINK constant maps to a new fragment instance, so showing a step twice creates two
     * separate fragments.
     */
    private Fragment createFragmentFor(STEPLINK linkTarget) {
        if (linkTarget == STEPLINK.LINK_WELCOME) {
            return new WelcomeFragment();
        } else if (linkTarget == STEPLINK.LINK_STAY_UPDATED) {
            return new StayUpdatedFragment();
        } else if (linkTarget == STEPLINK.LINK_SHARE_DATA) {
            return new ShareDataFragment();
        } else if (linkTarget == STEPLINK.LINK_INTRODUCE_GROUP) {
            return new DirectIntroduceGroupFragment();
        } else if (linkTarget == STEPLINK.LINK_CONDITIONS) {
            return new ConditionsFragment();
        } else if (linkTarget == STEPLINK.LINK_SAVING_DETAILS) {
            return new SavingDetailsFragment();
        } else if (linkTarget == STEPLINK.LINK_OPEN_BLE) {
            return new OpenBleFragment();
        } else if (linkTarget == STEPLINK.LINK_NO_WIFI) {
            return new LinkNoWifiFragment();
        } else if (linkTarget == STEPLINK.LINK_UPDATE_EMAIL_FAILED) {
            return new EmailFailedFragment();
        }
        // Unmatched targets give null, which commitFragment treats as a no-op.
        return null;
    }

    private void registerNetworkReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            // Two custom action strings are registered with the platform actions; onReceive acts
            // only on the Wi-Fi state and Bluetooth state actions, so the others arrive without
            // effect.
            filter.addAction("wifi  connected");
            filter.addAction("wifi disconnected");
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            registerReceiver(stateReceiver, filter);
            receiverRegistered = true;
        }
    }

    //跳转方式 到上面Fragment里面
    public enum STEPLINK {
        /**
         * Constants name the steps that showStep can display; the desc text is stored but is not
         * read anywhere in this file.
         */
        LINK_WELCOME("welcome"),
        LINK_INTRODUCE_GROUP("introduce Acme"),
        LINK_STAY_UPDATED("stay updated for Acme"),
        LINK_SHARE_DATA("share data"),
        LINK_CONDITIONS("condition for Acme"),
        LINK_SAVING_DETAILS("condition for Acme"),
        LINK_NO_WIFI("no wifi"),
        LINK_UPDATE_EMAIL_FAILED("update email failed"),
        LINK_OPEN_BLE("need user to open Bluetooth");

        private String desc;

        private STEPLINK(String desc) {
            this.desc = desc;
        }
    }

    /**
     * Wraps the base context with ViewPump so that its inflation interceptors apply to every view
     * this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * Runs on the main thread and feeds the flags that the navigation methods read: wifiEnabled
     * here, and bleEnabled through updateBleState.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the fully enabled and fully disabled Wi-Fi states change the flag; intermediate
            // states are ignored. Off and on also notify the current fragment through onWifiOff
            // and onWifiOn.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiEnabled = true;
                        onWifiOn();
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiEnabled = false;
                        onWifiOff();
                }
            }

            // Only the final off and on states trigger a new readiness check; turning on and
            // turning off in between are skipped.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (bleState) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_ON:
                        updateBleState();
                        break;
                    default:
                        break;
                }
            }

        }

    };

    private void requestStartupPermissions() {

        //6.0以上动态获取权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Missing location permission is requested first and the method returns, so the
            // storage request and the Bluetooth check wait until onRequestPermissionsResult.
            if (PermissionUtils.hasLocationPermissions() == false) {
                String requestPermissions[];
                if (DeviceBuild.INSTANCE.isAndroid12OrLater()) {
                    requestPermissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT};
                } else {
                    requestPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                }
                // The same request code is checked in onRequestPermissionsResult to route every
                // result from this method.
                ActivityCompat.requestPermissions(this, requestPermissions, 0x42);
                return;
            }


            // Storage permission is checked only after location is already granted; once it is
            // granted, debug logging and the Bluetooth check run at once without another request.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 0x42);

            } else {
                if (AppConfig.DEBUG_LOG_ENABLED) {
                    DebugLog.startLogging(this);
                }
                checkBluetoothAndPrompt();
            }

        } else {
            checkBluetoothAndPrompt();

        }
    }


    private void unregisterNetworkReceiver() {
        // Removes the receiver only if registerNetworkReceiver actually registered it.
        if (receiverRegistered) {
            unregisterReceiver(stateReceiver);
        }
    }

    public boolean isBleEnabled() {
        return bleEnabled;
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    public boolean isWifiEnabled() {
        return wifiEnabled;
    }


    public void openLinkDeviceAdd() {
        // The "LinkLoader" extra is read by LinkDeviceAddActivity, and finish removes this welcome
        // activity from the task after the transition.
        Intent intent = new Intent(WelcomeStayUpdatedActivity.this, LinkDeviceAddActivity.class);
        intent.putExtra("LinkLoader", "home oncreated");
        startActivity(intent);
        overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_out);
        finish();
    }


    //Bluetooth 是否可用,可用则去添加设备
    public void goNextOrBle() {
        // bleEnabled is only as current as the last readiness check or Bluetooth broadcast, and it
        // is false before the first one.
        if (isBleEnabled()) {
            openLinkDeviceAdd();
        } else {
            showStep(STEPLINK.LINK_OPEN_BLE, true, true);
        }
    }

    //wifi是否可用看开关
    public void goNextOrNoWifi() {
        // Wi-Fi is checked first, so a device with both off lands on the no-Wi-Fi step before the
        // Bluetooth step.
        if (isWifiEnabled()) {
            goNextOrBle();
        } else {
            showStep(STEPLINK.LINK_NO_WIFI, true, true);
        }
    }


    /**
     * Creates a new fragment for the target and hands it to commitFragment; an unknown target does
     * nothing.
     */
    public void showStep(STEPLINK linkTarget, boolean addToBackStack, boolean transit) {
        Fragment f = createFragmentFor(linkTarget);
        commitFragment(f, addToBackStack, transit);

    }

    public void commitFragment(final Fragment fragment, final boolean addToBackStack, final boolean animate) {

        // Posting to the UI thread lets fragments and background callbacks call this from any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment == null) return;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (ft == null) {
                    return;
                }

                // WelcomeFragment is never animated in; all other fragments slide in, and the
                // reverse slides play when the back stack pops.
                if (animate && !(fragment instanceof WelcomeFragment)) {
                    ft.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_out,
                            R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_out);
                }
                // replace removes the current step from the container, so only one step is shown
                // at a time.
                ft.replace(R.id.activity_content, fragment);
                if (addToBackStack)
                    ft.addToBackStack(null);
                ft.commit();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any fragment is added to R.id.activity_content.
        setContentView(R.layout.layout_activity_welcome);
        // Registered before any step is shown, so Wi-Fi and Bluetooth broadcasts can update the
        // flags early.
        registerNetworkReceiver();
        //打开或者直接intent跳转
        Intent intent = getIntent();
        // Only a "FRAGMENT_TAG" extra equal to "welcome" adds the first fragment, without a
        // back-stack entry, so back from it is not popped by the fragment manager.
        if (intent.hasExtra("FRAGMENT_TAG") &&
                intent.getStringExtra("FRAGMENT_TAG").equals("welcome")) {
            FragmentHelper.addFragment(WelcomeStayUpdatedActivity.this, R.id.activity_content,
                    new WelcomeFragment(), false);
        }

        // Permission requests run last, after the receiver and the first fragment are set up.
        requestStartupPermissions();
    }

    public void showIntroduceGroupOrNoWifi() {
        // Same Wi-Fi gate as goNextOrNoWifi, but it leads to the group introduction step instead
        // of the device checks.
        if (isWifiEnabled()) {
            showStep(STEPLINK.LINK_INTRODUCE_GROUP, true, true);
        } else {
            showStep(STEPLINK.LINK_NO_WIFI, true, true);
        }
    }


    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy while the activity is still valid as a receiver
        // context.
        unregisterNetworkReceiver();
        super.onDestroy();
    }

    public void setWifiConnected(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }

    /**
     * Set when the user agrees to the terms on the welcome page; it is not stored.
     */
    public void setTermsAccepted(boolean termsAccepted) {
        this.termsAccepted = termsAccepted;
    }

    private boolean termsAccepted;

    public void onWifiOn() {
        // The current step is whatever fragment occupies R.id.activity_content; if it is empty,
        // nothing is notified.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.activity_content);
        if (f == null) {
            return;
        }
        // Wi-Fi turning on calls onHideHook on the current welcome fragment.
        if (f instanceof BaseWelcomeFragment) {
            ((BaseWelcomeFragment) f).onHideHook();
        }
    }

    public void onWifiOff() {
        // Wi-Fi turning off calls onShowHook on the current welcome fragment.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.activity_content);
        if (f == null) {
            return;
        }
        if (f instanceof BaseWelcomeFragment) {
            ((BaseWelcomeFragment) f).onShowHook();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case 4:
                // The key is handled only when the back stack has entries and the top fragment is
                // StayUpdatedFragment or ShareDataFragment; those fragments then handle it in
                // onBackClicked.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.activity_content);
                    if ((f instanceof BaseWelcomeFragment) &&
                            ((f instanceof StayUpdatedFragment)
                                    ||
                                    (f instanceof ShareDataFragment)
                            )) {
                        ((BaseWelcomeFragment) f).onBackClicked();
                        return true;
                    }
                }
                // For key code 4, every other case returns false, so the activity reports the key
                // unhandled instead of passing it to super; all other keys go to super.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0x42) {
            // Results are handled one permission at a time, so one callback can trigger
            // checkBluetoothAndPrompt more than once, for example once for BLUETOOTH_SCAN and
            // again for BLUETOOTH_CONNECT.
            for (int i = 0; i < permissions.length; i++) {
                String p = permissions[i];
                int res = grantResults[i];
                if ((Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(p) ||
                                Manifest.permission.READ_EXTERNAL_STORAGE.equals(p)
                        )
                ) {
                    // Logging starts for either storage permission that was granted while debug
                    // logging is enabled in AppConfig.
                    if (AppConfig.DEBUG_LOG_ENABLED == true && res == PackageManager.PERMISSION_GRANTED) {
                        DebugLog.startLogging(this);
                    }
                    // The Bluetooth check follows the WRITE_EXTERNAL_STORAGE result whether or not
                    // it was granted, so a denial does not stop the flow.
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(p)) {
                        checkBluetoothAndPrompt();
                    }
                } else {
                    // On Android 12 and later only the scan and connect results lead to the
                    // Bluetooth check; the location result in that same request leads to nothing
                    // here.
                    if (DeviceBuild.INSTANCE.isAndroid12OrLater()) {
                        if (Manifest.permission.BLUETOOTH_SCAN.equals(p) ||
                                Manifest.permission.BLUETOOTH_CONNECT.equals(p)
                        ) {
                            if (res == PackageManager.PERMISSION_GRANTED) {
                                checkBluetoothAndPrompt();
                            }
                        }
                    } else {
                        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(p)) {
                            if (res != PackageManager.PERMISSION_GRANTED) {
                                final int PRMMISSION_RETRY_COUNT = 3;
                                // Each denial asks again until the counter reaches 3: with the
                                // counter at 0, 1 and 2 the request is repeated, and the fourth
                                // denial, with the counter at 3, goes on to the Bluetooth check.
                                if (permissionRetryCount < PRMMISSION_RETRY_COUNT) {
                                    permissionRetryCount++;
                                    requestStartupPermissions();
                                } else {
                                    checkBluetoothAndPrompt();
                                }
                            } else {
                                checkBluetoothAndPrompt();
                            }
                        }
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only calls through to super; no state is refreshed when the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }


}
