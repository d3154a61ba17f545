/*
 * Bluetooth step of the welcome flow, with a search button that opens the device-add screen. The
 * button is shown only while the BLE service manager reports it is ready. A broadcast receiver
 * registered in onCreate and removed in onDestroy refreshes the button when Bluetooth turns on or
 * off. On each resume, API 23 and above first need coarse location. Once it is held, or on older
 * systems, checkBluetoothState runs, which shows a toast when BLE is missing or not ready and
 * otherwise updates the button.
 */
package com.galsaza.view.pagesmsccontent.welcome;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lp.ble.manager.LpBleServiceManager;
import com.galsaza.app.WAApplication;
import com.zoundindustries.marshallvoice.R;

public class OpenBleFragment extends BaseWelcomeFragment {

    private View rootView;

    private Button searchButton;
    /**
     * receiverRegistered stops the receiver from being registered twice. locationPermissionDenied
     * is set once a request is refused and stays set for the life of this instance.
     */
    private boolean receiverRegistered = false;
    private boolean locationPermissionDenied = false;

    public OpenBleFragment() {
    }

    // 检查蓝牙状态
    private void checkBluetoothState() {
        // Without BLE support a toast is shown and the method stops, so the button keeps whatever
        // visibility it already had.
        if (!(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
            WAApplication.instance.showToast(getActivity(), true
                    , WAApplication.instance.getString(R.string.marshall_content_Enable_Bluetooth_on_your_phone__tablet_or_computer_));
            return;
        }

        //低于5.0时不检查蓝牙开关
        if(Build.VERSION.SDK_INT < 21) {
            return;
        }else{
            // When the manager is not ready, the toast is shown and the method returns before
            // updateButtonVisibility. The button is then left as it was until the receiver sees a
            // state change.
            if(!LpBleServiceManager.getInstance().isReady()){
                WAApplication.instance.showToast(getActivity(), true
                        , WAApplication.instance.getString(R.string.marshall_adddevice_Go_to_settings_on_this_device__turn_on_Bluetooth_and_try_again_));
                return;
            }
        }
        updateButtonVisibility();
    }

    private void updateButtonVisibility() {
        if (!LpBleServiceManager.getInstance().isReady()) {
            searchButton.setVisibility(View.INVISIBLE);
        }else{
            searchButton.setVisibility(View.VISIBLE);
        }

    }

    // 蓝牙广播接收器
    BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the Bluetooth state change is acted on, even though the filter lists Wi-Fi and
            // connectivity actions too.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                // Only the final off and on states refresh the button, and transitional states are
                // ignored. The default of 0, used when the extra is missing, matches neither
                // state, so nothing happens.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
                    updateButtonVisibility();
                }
            }
        }

    };

    private void registerBluetoothReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("wifi  connected");
            filter.addAction("wifi disconnected");
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered on the host activity, so the fragment must be attached, which holds
            // during onCreate.
            getActivity().registerReceiver(bluetoothReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Runs on every resume. On API 23 and above without coarse location it requests the permission
     * instead, unless it was already refused, and the Bluetooth check waits for the permission result.
     */
    private void requestLocationPermission() {
        //6.0及以上需要动态申请位置权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);

                // After a recorded denial, this path neither asks again nor checks Bluetooth, so
                // the button stays as it was last set.
                if (!locationPermissionDenied) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 65);
                }
            } else {
                if (getActivity() != null) {
                    checkBluetoothState();
                }
            }
        } else {
            if (getActivity() != null) {
                checkBluetoothState();
            }
        }
    }

    private void unregisterBluetoothReceiver() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(bluetoothReceiver);
        }
    }

    public void setButtonListener(){
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WelcomeStayUpdatedActivity)getActivity()).openLinkDeviceAdd();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here rather than in onResume keeps the receiver active while the fragment is
        // paused, until onDestroy.
        registerBluetoothReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view, bindings and button listener are set up only on the first onCreateView, and
        // later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_open_ble, null);
            bindViews();
            setButtonListener();
            setupContent();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        unregisterBluetoothReceiver();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 65 must match the request code used in requestLocationPermission. A denied or empty
        // result is remembered, and later resumes do not ask again.
        if (requestCode == 65) {
            // Only the first result is read, since a single permission was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (getActivity() != null) {
                    checkBluetoothState();
                }
            } else {
                locationPermissionDenied = true;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        requestLocationPermission();
    }

    public void setupContent() {
        loadData();
    }

    public void bindViews() {
        setBackVisible(rootView,false);
        searchButton = rootView.findViewById(R.id.btn_to_search_device);
    }

    private void loadData() {
    }
}
