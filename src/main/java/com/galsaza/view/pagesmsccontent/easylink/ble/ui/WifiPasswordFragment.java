/*
 * Collects the Wi-Fi password for a device reached over Bluetooth, shows the phone's current SSID,
 * and hands off to BleConnectFragment. onCreate registers a Wi-Fi state receiver and a
 * NetworkObservable observer, and onDestroy removes both. The receiver enables or disables the
 * connect button and refreshes the SSID as Wi-Fi changes. On API 26 and above, onResume shows a
 * GPS panel with a settings button while location is off. Touching the password field attaches a
 * global layout listener that scrolls the layout clear of the soft keyboard; connect, back and
 * more each detach it before leaving.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble.ui;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.draverio.resources.StringDrawableResolver;
import com.lp.ble.manager.LpBleServiceManager;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.LocationUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.android.NetworkObservable;

/**
 * 蓝牙进入WIFI密码
 */
public class WifiPasswordFragment extends BaseLinkFragment implements Observer {

    /**
     * Holds the SSID exactly as WifiInfo returns it, quotes included; quotes are stripped only
     * when it is copied into ssidText. When no connection info is available, the previous value is
     * kept.
     */
    private String ssid;
    private EditText passwordInput;
    private Button connectButton;
    private TextView ssidText;
    private BluetoothDevice bluetoothDevice;
    private ToggleButton showPasswordToggle;
    private View gpsLayout;
    private Button gpsSettingsButton;
    private TextView gpsHintText;
    /**
     * Inflated once and reused on later onCreateView calls, but initViews and setListeners still
     * run on every call, so fields and listeners are rebound to the same views.
     */
    private View rootView = null;

    private IntentFilter wifiStateFilter;
    /**
     * Handles WIFI_STATE_CHANGED. Disabled turns the connect button off, and enabled turns it on
     * and refreshes the SSID. Enabling, disabling and unknown states fall through unchanged; a
     * missing extra reads as 0, which equals WIFI_STATE_DISABLING.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) {
                return;
            }
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    if (connectButton.isEnabled()) {
                        connectButton.setEnabled(false);
                    }
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    if (!connectButton.isEnabled()) {
                        connectButton.setEnabled(true);
                    }
                    WifiInfo info = WifiUtils.getConnectionInfo2();
                    // A missing connection info or SSID returns early and leaves the previously
                    // shown name in place.
                    if (info == null) {
                        return;
                    }
                    ssid = info.getSSID();
                    if (ssid == null) {
                        return;
                    }
                    ssidText.setText(WifiUtils.stripQuotes(ssid));
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiStateFilter = new IntentFilter();
        // This raw action string is the value of WifiManager.WIFI_STATE_CHANGED_ACTION.
        wifiStateFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        // Paired with deleteObserver in onDestroy.
        NetworkObservable.getInstance().addObserver(this);
        // Pan mode makes the window pan instead of resizing when the keyboard opens; the extra
        // scrolling comes from layoutListener.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Registered on the activity here and unregistered in onDestroy. The two calls must stay
        // paired, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(wifiStateReceiver, wifiStateFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_ble_input_pwd, null);
        }

        // initViews must run first, because setListeners and refreshPasswordVisibility dereference
        // the views it binds.
        initViews();
        setListeners();
        // Reapplies the input type from the toggle's current state without moving focus or the
        // caret.
        refreshPasswordVisibility();
        setupViews(rootView);
        return rootView;
    }

    @Override
    public synchronized void update(Observable observable, Object o) {
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(wifiStateReceiver);
        NetworkObservable.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 系统版本26及以上需要打开定位服务
        checkLocationState();
    }

    /**
     * When location is off, shows the GPS panel and title and returns without touching the SSID.
     * Otherwise it hides the panel, restores the Wi-Fi setup title and rereads the SSID. Because
     * onResume calls this, returning from the location settings screen updates the panel.
     */
    private void checkLocationState() {
        if (!isLocationEnabled(getActivity())) {
            gpsLayout.setVisibility(View.VISIBLE);
            setTitle(rootView, getString(R.string.marshall_adddevice_Turn_on_GPS));
            return;
        }

        gpsLayout.setVisibility(View.GONE);
        String titleStr = getString(R.string.marshall_adddevice_WI_FI_SETUP);
        setTitle(rootView, titleStr);

        WifiInfo info = WifiUtils.getConnectionInfo2();
        if (info != null) {
            ssid = info.getSSID();
        }
        if (ssid != null) {
            ssidText.setText(WAApplication.stripQuotes(ssid));
        }
    }

    /**
     * Attached only from the password field's touch listener. On each layout pass it first scrolls
     * back to 0 if no keyboard is detected. It then scrolls up by the width_255 dimension in
     * pixels, replacing values above 600 with 400: at density 3, 255dp becomes 765px, so it
     * scrolls 400; at density 2 it becomes 510px and is used unchanged.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            boolean isShown = isKeyboardShown(mainLayout);

            if (!isShown) {
                hideKeyboard();
                mainLayout.scrollTo(0, 0);
            }

            Rect r = new Rect();
            mainLayout.getWindowVisibleDisplayFrame(r);
            // Raw pixels compared with 100, unlike isKeyboardShown, which scales its 100 by
            // density. At density 3 a 200px gap passes here but not there.
            int heightDiff = mainLayout.getRootView().getHeight() - r.bottom;

            /**
             * 如果键盘弹出 ，就把 输入框移动一部分
             */
            if (heightDiff > 100 || isShown) {
                int[] SubscriptonLoaction = new int[2];
                connectButton.getLocationInWindow(SubscriptonLoaction);
                int scrollHeight = (int) WAApplication.appResources.getDimension(R.dimen.width_255);
                if (scrollHeight > 600) {
                    scrollHeight = 400;
                }
                mainLayout.scrollTo(0, scrollHeight);
            } else {
                mainLayout.scrollTo(0, 0);
            }

        }
    };
    RelativeLayout mainLayout = null;
    /**
     * Compares the view's bottom edge with the bottom of the visible window frame; the parameter
     * shadows the rootView field and receives mainLayout. Example: at density 2.75 the threshold
     * is 275px, so an 800px keyboard gives true.
     */
    private boolean isKeyboardShown(View rootView) {
        final int SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD = 100;

        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        /* heightDiff = rootView height - status bar height (r.top) - visible frame height (r.bottom - r.top) */
        int heightDiff = rootView.getBottom() - r.bottom;
        /* Threshold size: dp to pixels, multiply with display density */
        boolean isShown = heightDiff > SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD * dm.density;

        return isShown;
    }

    /**
     * Below API 26 location is treated as on; otherwise the answer comes from
     * LocationUtils.isGpsEnabled.
     */
    protected boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return true;
        }

        boolean enable = LocationUtils.isGpsEnabled(context);
        return enable;
    }

    /**
     * Checked means masked. After changing the input type it refocuses the field and puts the
     * caret after the last character, so typing continues at the end.
     */
    private void onPasswordVisibilityChanged(CompoundButton compoundButton, boolean isChecked) {
        hideKeyboard();
        if (isChecked) {
            //password hidden
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            //password shown
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        passwordInput.requestFocus();
        passwordInput.setSelection(passwordInput.getText().toString().length());
    }

    /**
     * Detaches the layout listener before replacing the fragment so it no longer scrolls this
     * layout afterwards. The typed password goes to the activity through setDeviceName, linkMode
     * is set to 0, and the Bluetooth device is passed to the new fragment.
     */
    private void onConnectClicked(View view) {
        String password = passwordInput.getText().toString();
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        hideKeyboard();
        ((LinkDeviceAddActivity) getActivity()).setDeviceName(password);
        BleConnectFragment bleConnectFragment = new BleConnectFragment();
        ((LinkDeviceAddActivity) getActivity()).linkMode = 0;
        bleConnectFragment.setBluetoothDevice(bluetoothDevice);
        ((LinkDeviceAddActivity) getActivity()).addFragment(bleConnectFragment, true);
    }


    public void setListeners() {

        // Removing before adding keeps a single registration however often the field is touched;
        // returning false lets the EditText still process the touch.
        passwordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                return false;
            }
        });

        showPasswordToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> onPasswordVisibilityChanged(compoundButton, isChecked));
        // Set after the listener so a change of state runs the handler, and the field starts
        // masked.
        showPasswordToggle.setChecked(true);
        connectButton.setOnClickListener(view -> onConnectClicked(view));
        // The button is optional in the layout. It opens the system location settings, and
        // onResume rechecks the state on return.
        if (gpsSettingsButton != null) {
            gpsSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent locationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(locationIntent);
                }
            });
        }
    }

    /**
     * Skips when detached from the activity, and uses the password field's window token to close
     * the keyboard.
     */
    protected void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null & imm.isActive()) {
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void refreshPasswordVisibility() {
        applyPasswordVisibility();
    }

    /**
     * Makes the root focusable and gives it focus, so focus rests on the root rather than on the
     * password field.
     */
    private void requestRootFocus() {
        if (rootView != null) {
            rootView.setFocusable(true);
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
            rootView.requestFocusFromTouch();
        }
    }

    /**
     * Sets the title, then uses the link callback's connection device when none was set. It binds
     * the views, fills the GPS texts when those views exist, and shows the current SSID.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initViews() {
        setTitleVisible(rootView, true);
        setTitle(rootView, getString(R.string.marshall_adddevice_WI_FI_SETUP));

        if (bluetoothDevice == null) {
            bluetoothDevice = LinkDeviceAddActivity.getLinkCallback().getConnection().getBluetoothDevice();
        }
        ssidText = rootView.findViewById(R.id.tv_name);
        passwordInput = rootView.findViewById(R.id.edit_password);
        connectButton = rootView.findViewById(R.id.btn_connect);
        showPasswordToggle = rootView.findViewById(R.id.txt_show_pwd);
        gpsLayout = rootView.findViewById(R.id.rl_gps);
        gpsSettingsButton = rootView.findViewById(R.id.btn_gps);
        gpsHintText = rootView.findViewById(R.id.tv_gps_hint);
        mainLayout = rootView.findViewById(R.id.main);
        requestRootFocus();

        if (gpsSettingsButton != null) {
            gpsSettingsButton.setText(getString(R.string.marshall_adddevice_Settings));
        }
        if (gpsHintText != null) {
            // The hint text is looked up by key through StringDrawableResolver.
            String message = StringDrawableResolver.resolveString("adddevice_Please_turn_on_GPS_in_your_phone_settings_first_then_return_to_this_app_select_the_non_power_saving_");
            gpsHintText.setText(message);
        }

        WifiInfo info = WifiUtils.getConnectionInfo2();
        if (info != null) {
            ssid = info.getSSID();
        }
        if (ssid != null) {
            ssidText.setText(WAApplication.stripQuotes(ssid));
        }
    }


    /**
     * make transformation for password input
     */
    public void applyPasswordVisibility() {
        // Same mapping as the toggle handler, checked means masked, but without hiding the
        // keyboard or moving the caret.
        if (showPasswordToggle.isChecked()) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }

    /**
     * Detaches the layout listener, hides the keyboard and finishes the whole activity.
     */
    @Override
    public void onBackAction() {
        super.onBackAction();

        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        hideKeyboard();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Also releases the LpBleServiceManager singleton before the activity exits with its
     * animation.
     */
    @Override
    public void onMoreAction() {
        super.onMoreAction();

        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        LpBleServiceManager.getInstance().release();
        hideKeyboard();
        if (getActivity() != null) {
            ((LinkDeviceAddActivity) getActivity()).exitWithAnimation();
        }
    }
}
