/*
 * Drives the shared parts of a device-linking step: header views (title, back and more buttons), a
 * repeating dot animation, and a chain that checks location services and runtime permissions
 * before checking Bluetooth. The chain starts at requestBlePermission and passes through
 * checkLocationService (API 25+) and checkPermissions to checkBluetoothState, which shows a
 * failure toast or asks to enable the adapter. When the adapter is already on it calls the
 * onBluetoothEnabled hook. The Bluetooth check only runs while the static
 * LinkDeviceAddActivity.allowBleLink flag is true, and each run clears that flag, so it happens
 * once until the flag is set again. The dot animation must be started by initStatusText and is
 * stopped in onDestroy.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.draverio.resources.StringDrawableResolver;
import com.k.f.dialog.NameChangeDialog;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.DeviceBuild;
import com.galsaza.utils.LocationUtils;
import com.galsaza.utils.PermissionUtils;
import com.zoundindustries.marshallvoice.R;

public class EasyLinkBaseFragment extends Fragment {

    private TextView pointText;
    /**
     * Filled by initBluetoothAdapter inside checkBluetoothState; it stays null until that runs or
     * if the system has no adapter.
     */
    private BluetoothAdapter bluetoothAdapter;

    // Cycles the "." / ".." / "..." status text every 500 ms
    Handler animationHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // message.what holds the current step, 0, 1 or 2, and each step shows that many dots
            // plus one, e.g. what=1 shows two dots.
            int i = message.what;
            if (i != 0) {
                if (i != 1) {
                    if (i == 2) {
                        EasyLinkBaseFragment.this.pointText.setText("...");
                    }
                } else {
                    EasyLinkBaseFragment.this.pointText.setText("..");
                }
            } else {
                EasyLinkBaseFragment.this.pointText.setText(".");
            }
            // The step wraps after 2, giving 0→1→2→0. The handler re-posts itself, so the chain
            // runs until removeCallbacksAndMessages is called, and pointText must already be set
            // by initStatusText before the first message arrives.
            int i2 = i + 1;
            if (i2 >= 3) {
                i2 = 0;
            }
            sendEmptyMessageDelayed(i2, 500);
        }
    };

    /**
     * Empty hook for subclasses; requestBluetoothEnable calls it only when the adapter is already
     * on, not after the enable prompt.
     */
    public void onBluetoothEnabled() {
    }

    /**
     * Called through onMoreButtonClick when the more button wired in setupViews is tapped.
     */
    public void onMoreAction() {
    }

    /**
     * Empty hook that step subclasses override to react when their step is shown.
     */
    public void onStepEnter() {
    }

    /**
     * Empty hook; EasyLinkNoWifiFragment overrides it to navigate once Wi-Fi is connected.
     */
    public void onWifiChecked() {
    }

    /**
     * Reached from the back button wired in setupViews and from the location dialog's onConfirm.
     */
    public void onBackAction() {
    }

    /**
     * Three cases show the same failure toast: no BLE feature, API below 21, or no adapter. Only
     * when all pass does it go on to request enabling.
     */
    private void checkBluetoothState() {
        if (!getActivity().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            WAApplication.instance.showToast(getActivity(), true, StringDrawableResolver.resolveString("content_Fail"));
        } else if (Build.VERSION.SDK_INT < 21) {
            WAApplication.instance.showToast(getActivity(), true, StringDrawableResolver.resolveString("content_Fail"));
        } else {
            initBluetoothAdapter();
            if (this.bluetoothAdapter == null) {
                WAApplication.instance.showToast(getActivity(), true, StringDrawableResolver.resolveString("content_Fail"));
            } else {
                requestBluetoothEnable();
            }
        }
    }

    private void initBluetoothAdapter() {
        // getAdapter can return null on devices without Bluetooth, which checkBluetoothState then
        // reports with the failure toast.
        this.bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private void requestBluetoothEnable() {
        BluetoothAdapter bluetoothAdapter2 = this.bluetoothAdapter;
        if (bluetoothAdapter2 != null) {
            if (!bluetoothAdapter2.isEnabled()) {
                // When the adapter is off, this asks the system to enable it, using request code
                // 1. On this path onBluetoothEnabled is not called.
                startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 1);
            } else {
                onBluetoothEnabled();
            }
        }
    }

    /**
     * Hiding uses GONE, so the view also gives up its layout space.
     */
    private void setViewVisible(View view, boolean flag) {
        if (flag) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void setTitleVisible(View view, boolean flag) {
        // Hiding the title removes it from the layout, unlike the back and more buttons.
        setViewVisible(view.findViewById(R.id.vtitle), flag);
    }

    public void setMoreVisible(View view, boolean flag) {
        // Uses INVISIBLE rather than GONE, so the header keeps its positions when the button is
        // hidden.
        setViewInvisible(view.findViewById(R.id.vmore), flag);
    }

    public void setBackVisible(View view, boolean flag) {
        setViewInvisible(view.findViewById(R.id.vback), flag);
    }

    private void setViewInvisible(View view, boolean flag) {
        if (view == null) {
            return;
        }
        // 4 is View.INVISIBLE and 0 is View.VISIBLE.
        int i = 4;
        if (flag) {
            i = 0;
        }
        view.setVisibility(i);
    }

    public void setBottomBackground(View view, Drawable drawable) {
        View findViewById = view.findViewById(R.id.easy_link_step_btm);
        if (findViewById != null) {
            findViewById.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Goes on to the permission check only when GPS is on; otherwise it asks the user through a
     * dialog. Returns early when the fragment is detached.
     */
    private void checkLocationService(Context context) {
        if (getActivity() == null) {
            return;
        }
        if (LocationUtils.isGpsEnabled(context)) {
            checkPermissions();
        } else {
            showLocationPermissionDialog();
        }
    }

    public void showLocationPermissionDialog() {
        NameChangeDialog nameChangeDialog = new NameChangeDialog(getActivity());
        nameChangeDialog.hideContent();
        nameChangeDialog.setAliasText(StringDrawableResolver.resolveString("adddevice_Allow_to_access_your_location_while_you_are_using_the_app_"));
        nameChangeDialog.setButtonTexts(StringDrawableResolver.resolveString("adddevice_Allow"), StringDrawableResolver.resolveString("adddevice_Don_t_Allow"));
        // onConfirm leaves the step through onBackAction, while onCancel opens the system location
        // settings with request code 1259.
        nameChangeDialog.setListener(new NameChangeDialog.NameChangeDialogListener() {

            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                EasyLinkBaseFragment.this.onBackAction();
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                EasyLinkBaseFragment.this.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 1259);
            }
        });
        nameChangeDialog.show();
    }

    private void onMoreButtonClick(View view) {
        onMoreAction();
    }

    /**
     * Starts the dot cycle at step 0, dropping any earlier chain; onDestroy stops it.
     */
    public void initStatusText(View view) {
        this.pointText = view.findViewById(R.id.txt_point);
        // Clearing pending messages first means a second call restarts the cycle at step 0 instead
        // of running two chains that would each advance the text.
        this.animationHandler.removeCallbacksAndMessages(null);
        this.animationHandler.sendEmptyMessage(0);
    }

    @Override
    public void onDestroy() {
        // Stops the self-reposting animation so the handler no longer writes to pointText after
        // the fragment is destroyed.
        this.animationHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setTitleColor(View view, int i) {
        TextView textView = view.findViewById(R.id.vtitle);
        if (textView != null) {
            textView.setTextColor(i);
        }
    }

    public void setTitle(View view, String str) {
        TextView textView = view.findViewById(R.id.vtitle);
        if (textView != null) {
            textView.setText(str);
        }
    }

    public void setMoreButtonText(View view, String str) {
        ((Button) view.findViewById(R.id.vmore)).setText(str);
    }

    public void setMoreButtonBackground(View view, Drawable drawable) {
        Button button = view.findViewById(R.id.vmore);
        if (button != null) {
            button.setBackgroundDrawable(drawable);
        }
    }

    @TargetApi(16)
    public void setupViews(final View view) {
        // Header translation only happens when canProceed is true. The listener removes itself on
        // the first layout pass, so translateHeaderMenu runs once, after view sizes are known.
        if (canProceed()) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    LinkDeviceAddActivity.translateHeaderMenu(view);
                }
            });
        }
        // Back and more buttons are optional in a layout, so each is wired only when found.
        View findViewById = view.findViewById(R.id.vback);
        if (findViewById != null) {
            findViewById.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    EasyLinkBaseFragment.this.onBackAction();
                }
            });
        }
        View findViewById2 = view.findViewById(R.id.vmore);
        if (findViewById2 != null) {
            findViewById2.setOnClickListener(v -> onMoreButtonClick(v));
        }
    }

    /**
     * Subclasses can override this to skip the header translation in setupViews.
     */
    protected boolean canProceed() {
        return LinkDeviceAddActivity.isTranslucentSupported();
    }

    protected void requestBlePermission() {
        DebugLog.logTagged("SEARCH_DEVICE", "requestBLEPermison!");
        // On API 25 and above, location services are checked before permissions; below that it
        // goes straight to permissions.
        if (Build.VERSION.SDK_INT >= 25) {
            checkLocationService(getActivity());
        } else {
            checkPermissions();
        }
    }

    /**
     * Below API 23 no runtime request is made. With isAndroid12OrLater it checks PermissionUtils
     * and requests scan, fine location and connect together. Otherwise only fine location is
     * checked. Every granted path runs checkBluetoothState once.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (DeviceBuild.INSTANCE.isAndroid12OrLater()) {
                if (PermissionUtils.hasLocationPermissions()) {
                    if (getActivity() != null && LinkDeviceAddActivity.allowBleLink) {
                        checkBluetoothState();
                        // Clearing the static flag after the check makes later calls do nothing
                        // until allowBleLink is set to true again.
                        LinkDeviceAddActivity.allowBleLink = false;
                    }
                } else {
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.ACCESS_FINE_LOCATION");
                    ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_CONNECT"}, 1);
                }
            } else if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.ACCESS_FINE_LOCATION");
                String[] strArr = { "android.permission.ACCESS_FINE_LOCATION" };
                if (DeviceBuild.INSTANCE.isAndroid12OrLater()) {
                    strArr = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
                }
                ActivityCompat.requestPermissions(getActivity(), strArr, 1);
            } else if (getActivity() != null && LinkDeviceAddActivity.allowBleLink) {
                checkBluetoothState();
                LinkDeviceAddActivity.allowBleLink = false;
            }
        } else if (getActivity() != null && LinkDeviceAddActivity.allowBleLink) {
            checkBluetoothState();
            LinkDeviceAddActivity.allowBleLink = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // Request code 1 matches both requestPermissions calls above. Only the first result entry
        // is tested, e.g. BLUETOOTH_SCAN when three permissions were asked for.
        if (i != 1) {
            super.onRequestPermissionsResult(i, strArr, iArr);
        } else if (iArr.length > 0 && iArr[0] == 0 && getActivity() != null && LinkDeviceAddActivity.allowBleLink) {
            checkBluetoothState();
            LinkDeviceAddActivity.allowBleLink = false;
        }
    }
}
