/*
 * Runs the BLE Wi-Fi provisioning step and routes the setup flow to its next screen. Creating the
 * view starts a spinner and starts a connect through `LpBleServiceManager`, using the phone's
 * current SSID and the device name. It also starts a 60-second watchdog. A success result is
 * parsed as JSON for IP and UUID, the IP is broadcast, and the device registry is polled for that
 * UUID for up to 40 seconds. Timer threads report through `resultHandler`: message 2 makes the
 * found device active and starts a 20-second upgrade check, which leads to the upgrade or rename
 * step. Message 3 opens `BleConnectFailedFragment`. `connected` (under `lock`), `callbackPending`
 * and the static `allowDirectLink` keep each setup to a single connect.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble.ui;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.lp.ble.manager.BLEConnectApResult;
import com.lp.ble.manager.ApConnectListener;
import com.lp.ble.manager.LpBleServiceManager;
import com.draverio.db.WifiPasswordStore;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceListHolder;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.callback.DeviceStatusCallback;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.action.command.DeviceCommands;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.easylink.EasyLinkBaseFragment;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.ble.model.BleConnResult;
import com.galsaza.view.pagesmsccontent.firmware.FirmwareInfo;
import com.galsaza.view.pagesmsccontent.firmware.FirmwareInfoFactory;
import com.zoundindustries.marshallvoice.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.teleal.cling.model.meta.Device;

@TargetApi(21)
public class BleConnectFragment extends EasyLinkBaseFragment {

    private View rootView;
    private String logPrefix = "FragBLEConnConfig ";

    private DeviceItem deviceItem;
    private UpgradeCheckTimer upgradeCheckTimer;
    /**
     * Baseline `update_check_count` taken in `initDeviceAndStart`; `onTick` treats a larger count
     * as a finished check.
     */
    private int lastUpdateCheckCount;

    private BluetoothDevice bluetoothDevice;
    private ImageView loadingImage;
    /**
     * Posts status-query retries; `onFinish` clears it so no retry outlives the upgrade check.
     */
    private Handler delayHandler = new Handler();
    private boolean bleConnecting = false;
    private Timer connectTimer;
    private Timer deviceCheckTimer;
    /**
     * Set by the first success callback under `lock`, so a repeated success result is ignored.
     */
    private boolean connected;
	private ReentrantLock lock = new ReentrantLock();
	private WifiPasswordStore loadingDialog = null;
	/**
	 * True while a connect is outstanding; both callbacks clear it.
	 */
	private boolean callbackPending = false;

    /**
     * Built with a 20 s span and 1 s ticks, so it polls the selected device's status about twenty
     * times.
     */
    private class UpgradeCheckTimer extends CountDownTimer {

        public UpgradeCheckTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            setSilentUpgrade();
            delayHandler.removeCallbacksAndMessages(null);
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_RENAME_DEVICE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            DeviceItem selectedDevice = ((LinkDeviceAddActivity) getActivity()).getSelectedDevice();
            FirmwareInfo firmInfo = FirmwareInfoFactory.create(selectedDevice);
            // A reported new version with firmware info goes to the upgrade step. Cancelling stops
            // further ticks, and because the countdown never ends, `onFinish` never runs.
            if (selectedDevice != null && selectedDevice.devStatus != null && selectedDevice.devStatus.hasNewVersion() && firmInfo != null) {
                DebugLog.logWarning("BLE_LINK", "FragBLEConnConfig---Need Upgrade");
                ((LinkDeviceAddActivity) getActivity()).setStepState(firmInfo);
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_UPGRADE_START);
                upgradeCheckTimer.cancel();
            } else if (selectedDevice != null && selectedDevice.devStatus != null && selectedDevice.devStatus.update_check_count != -1) {
                DebugLog.logWarning("BLE_LINK", "old checkout count: " + lastUpdateCheckCount + "current count: "
                        + selectedDevice.devStatus.update_check_count + "time: " + millisUntilFinished);
                // For example, a baseline of 3 and a current count of 4 means the check finished
                // without the first branch matching, so the flow goes straight on to rename.
                if (selectedDevice.devStatus.update_check_count > lastUpdateCheckCount) {
                    DebugLog.logWarning("BLE_LINK", "no ota upgrade");
                    upgradeCheckTimer.cancel();
                    onFinish();
                }
            }
        }
    }

    @Override
    public void onMoreAction() {
        super.onMoreAction();
		hideLoadingOnUiThread();
		cancelConnectTimer();
		cancelDeviceCheckTimer();
		LpBleServiceManager.getInstance().release();
        if (getActivity() != null)
            getActivity().finish();
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
		hideLoadingOnUiThread();
		cancelConnectTimer();
		cancelDeviceCheckTimer();
		LpBleServiceManager.getInstance().release();
		if (getActivity() != null)
        	 getActivity().getSupportFragmentManager().popBackStack();
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        this.bluetoothDevice = device;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_ble_conn_config, null);

        // `initViews` already starts the connect and the watchdog. `startLoadingAnimation` runs
        // after it because it needs `loadingImage`.
        initViews();
        initExtras();

        startLoadingAnimation();

        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancels every timer so that no tick can post a result or a step change after
        // destruction.
        super.onDestroy();
		hideLoadingOnUiThread();
		cancelConnectTimer();
		cancelDeviceCheckTimer();
		if (upgradeCheckTimer != null)
			upgradeCheckTimer.cancel();
		LpBleServiceManager.getInstance().release();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initViews() {
        loadingImage = rootView.findViewById(R.id.anim_load);
        // 20000 ms total with 1000 ms ticks; `start` is only called in `initDeviceAndStart`.
        upgradeCheckTimer = new UpgradeCheckTimer(20000, 1000);
		loadingDialog = new WifiPasswordStore(getActivity());

        initStatusText(rootView);
		startConnectIfReady();
		// The watchdog starts even when `startConnectIfReady` issued no connect, so that case
		// still ends on the failure page after 60 s.
		startConnectTimer();
    }

    public void initExtras() {
    }

    public void startLoadingAnimation() {
        // Pivot type 1 is `Animation.RELATIVE_TO_SELF`, so with 0.5 and 0.5 the image spins about
        // its centre. A repeat count of -1 means it spins forever, one turn per 1.5 s.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, 1, 0.5f, 1, 0.5f);
        rotateAnimation.setRepeatCount(-1);
        rotateAnimation.setDuration(1500);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        if (loadingImage != null)
            loadingImage.setAnimation(rotateAnimation);
    }

    private void startConnectTimer() {
        // Cancels any earlier watchdog so that only one can fire.
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        long start = System.currentTimeMillis();
        connectTimer = new Timer();
        // Runs on the `Timer` thread every 2 s from time zero. The first check past 60 s (about 62
        // s) cancels the timer and posts failure through the handler, which runs on its own
        // looper.
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - start > 60 * 1000) {
                    connectTimer.cancel();
                    resultHandler.sendEmptyMessage(3);
                }
            }
        }, 0, 2 * 1000);
    }

    /**
     * Nulls the field so that repeated teardown calls do nothing.
     */
    private void cancelConnectTimer() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    private void cancelDeviceCheckTimer() {
        if (deviceCheckTimer != null) {
            deviceCheckTimer.cancel();
            deviceCheckTimer = null;
        }
    }

    private void startBleConnect() {
		// Clears the static flag so no further connect starts until the failed screen's retry sets
		// it again.
		LinkDeviceAddActivity.allowDirectLink = false;
        if (bluetoothDevice != null && !bleConnecting) {
            String ssid = WifiUtils.stripQuotes(WifiUtils.getConnectionInfo2().getSSID());
            String deviceid = ((LinkDeviceAddActivity) getActivity()).getDeviceName();
            // The SSID has its quotes stripped first, and the two trailing arguments are empty
            // strings.
            LpBleServiceManager.getInstance().connectAp(ssid, deviceid, "", "", bleCallback);
        }
    }

	private void startConnectIfReady() {
		// Both conditions are needed: no connect already outstanding, and a connect allowed for
		// this setup.
		if (!callbackPending && LinkDeviceAddActivity.allowDirectLink) {
			callbackPending = true;
			startBleConnect();
		}
	}

    ApConnectListener bleCallback = new ApConnectListener() {

        @Override
        public void onResult(BLEConnectApResult lpConnectResult, String ip) {
            DebugLog.logTagged("BLE_LINK", "LPConnectResult: " + lpConnectResult.name());
            // Any other result value is only logged.
            if (lpConnectResult == BLEConnectApResult.LP_CONNECT_AP_SUCCESS) {
                DebugLog.logTagged("BLE_LINK", logPrefix + "IBleConnCallback onSuccess");
                callbackPending = false;
                // Check-and-set under `lock` lets only the first success continue.
                lock.lock();
                if (connected) {
                    lock.unlock();
                    return;
                }
                connected = true;
                lock.unlock();
                // Stops the watchdog so it cannot report failure while the device check runs.
                cancelConnectTimer();
                try {
                    String errCode = "";
                    // The `ip` argument is parsed as JSON text carrying `code`, `IP` and `UUID`.
                    JSONObject connectObj = new JSONObject(ip);
                    if (connectObj.has("code")) {
                        errCode = connectObj.getString("code");
                    }
                    // A missing `code` leaves `errCode` empty, which takes the error branch. For
                    // example, {"code":"0"} with no UUID passes this check but fails the emptiness
                    // test and posts message 3.
                    if (errCode.equals("0")) {
                        String muuid = "";
                        String mip = "";
                        if (connectObj.has("IP")) {
                            mip = connectObj.getString("IP");
                        }
                        if (connectObj.has("UUID")) {
                            muuid = connectObj.getString("UUID");
                        }
                        if (!TextUtils.isEmpty(mip) && !TextUtils.isEmpty(muuid)) {
                            BleConnResult connResult = new BleConnResult();
                            connResult.setUuid(muuid);
                            connResult.setIp(mip);
                            startDeviceCheck(connResult);
                        } else {
                            resultHandler.sendEmptyMessage(3);
                        }
                    } else {
                        // Sets `errorMessage` before posting failure, so the failed fragment
                        // receives it.
                        showError("LP0.1:NETRES:ERR:CODE:07");
                        resultHandler.sendEmptyMessage(3);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultHandler.sendEmptyMessage(3);
                }
            } else if (lpConnectResult == BLEConnectApResult.LP_CONNECT_AP_OTHER_ERROR) {
                // These two results only set `errorMessage`; the failure page then comes from the
                // watchdog or from a later callback.
                showError("LP0.1:NETRES:ERR:CODE:07");
            } else if (lpConnectResult == BLEConnectApResult.LP_CONNECT_AP_PASSWORD_ERROR) {
                showError("LP0.1:NETRES:ERR:CODE:04");
            }
        }


        @Override
        public void onError(Exception exception) {
            DebugLog.logTagged("BLE_LINK", logPrefix + "IBleConnCallback onFailed:" + exception.getLocalizedMessage());
            // Resetting `connected` lets a later success be processed. Failure is posted at once,
            // without waiting for the watchdog.
            callbackPending = false;
            lock.lock();
            connected = false;
            lock.unlock();
			resultHandler.sendEmptyMessage(3);
        }
    };

    private void hideLoadingOnUiThread() {
        // `hideLoading` touches views, so it is posted to the UI thread.
        getActivity().runOnUiThread(() -> hideLoading());
    }
    
    private void startDeviceCheck(BleConnResult result) {
        DebugLog.logTagged("BLE_LINK", logPrefix + "checkDeviceAfterBle 检测设备上线，最大40秒");
        final String uuid = result.getUuid();
        final String ip = result.getIp();
        DebugLog.logTagged("BLE_LINK", "checkDeviceAfterBle BleConnResult ip:" + ip + ",uuid:" + uuid);
        // Sends the reported IP in an `IPSCAN_NOTIFY_DEVICE` broadcast before polling starts.
        Intent greetingBroadcast = new Intent("IPSCAN_NOTIFY_DEVICE");
        greetingBroadcast.putExtra("ip", ip);
        getActivity().sendBroadcast(greetingBroadcast);

        // Replaces any earlier poll so that only one runs.
        if (deviceCheckTimer != null) {
            deviceCheckTimer.cancel();
        }

        final long start = System.currentTimeMillis();
        deviceCheckTimer = new Timer();
        // Polls after 500 ms and then every 1 s. Polls at 0.5 s to 39.5 s look the UUID up in the
        // registry, about 40 lookups in all, and the tick at 40.5 s times out.
        deviceCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - start > 40000) {
                    onDeviceCheckTimeout();
                    return;
                }
                DeviceItem devItem = MasterDeviceRegistry.getInstance().findDevice(uuid);
                if (devItem != null) {
                    DebugLog.logTagged("BLE_LINK", logPrefix + "BLE配网流程完成，设备已上线，成功:" + devItem.uuid);
                    ((LinkDeviceAddActivity) getActivity()).setSelectedDevice(devItem);
                    onConfigSuccess();
                }
            }
        }, 500, 1000);
    }

    private void onDeviceCheckTimeout() {
        DebugLog.logWarning("BLE_LINK", "FragBLEConnConfig---找不到设备，进入失败页面");
        // When detached, it returns before cancelling or posting anything.
        if (getActivity() == null) {
            return;
        }
        cancelDeviceCheckTimer();
        resultHandler.sendEmptyMessage(3);
    }

    private void onConfigSuccess() {
        DebugLog.logWarning("BLE_LINK", "FragBLEConnConfig---进入成功页面");
        // Cancelled before posting so that no later poll posts success again.
        cancelDeviceCheckTimer();
        resultHandler.sendEmptyMessage(2);
    }

    /**
     * The no-argument `Handler` binds to the looper of the thread that builds the fragment.
     * Message 2 means success, 3 means failure, and -2 means failure with the fixed code-07 text.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DebugLog.logTagged("BLE_LINK", logPrefix + "bleHandler result:" + msg.what);
            switch (msg.what) {
                case 2:
                    // Drops the result if the fragment is no longer attached.
                    if (!isAdded())
						return;
					// The BLE link is released before device setup, since provisioning is done.
					LpBleServiceManager.getInstance().release();
                    initDeviceAndStart();
                    break;
                case 3:
                    if (!isAdded())
						return;
                    BleConnectFailedFragment frag = new BleConnectFailedFragment();
                    frag.setShowErrorMessage(false);
                    // Passes the last `showError` text, which is null if none was set.
                    frag.setErrorMessage(errorMessage);
                    frag.setBluetoothDevice(bluetoothDevice);
                    ((LinkDeviceAddActivity) getActivity()).addFragment(frag, true);
                    break;
                case -2:
                    BleConnectFailedFragment errorFrag = new BleConnectFailedFragment();
                    errorFrag.setShowErrorMessage(true);
                    errorFrag.setErrorMessage(getActivity().getString(R.string.ble_link_error_07));
                    errorFrag.setBluetoothDevice(bluetoothDevice);
                    ((LinkDeviceAddActivity) getActivity()).addFragment(errorFrag, true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds the most recent text set by `showError`; it stays null until the first call.
     */
    private String errorMessage = null;

    private void showError(String error) {
        // Matches by prefix. An unknown code leaves `errorMessage` unchanged. Only codes 04 and 07
        // are passed in by `bleCallback`.
        if (error.startsWith("LP0.1:NETRES:ERR:CODE:01")) {
            errorMessage = getActivity().getString(R.string.ble_link_error_01);
        } else if (error.startsWith("LP0.1:NETRES:ERR:CODE:02")) {
            errorMessage = getActivity().getString(R.string.ble_link_error_02);
        } else if (error.startsWith("LP0.1:NETRES:ERR:CODE:03")) {
            errorMessage = getActivity().getString(R.string.ble_link_error_03);
        } else if (error.startsWith("LP0.1:NETRES:ERR:CODE:04")) {
            errorMessage = getActivity().getString(R.string.ble_link_error_04);
        } else if (error.startsWith("LP0.1:NETRES:ERR:CODE:05")) {
            errorMessage = getActivity().getString(R.string.ble_link_error_05);
        } else if (error.startsWith("LP0.1:NETRES:ERR:CODE:06")) {
            errorMessage = getActivity().getString(R.string.ble_link_error_06);
        } else if (error.startsWith("LP0.1:NETRES:ERR:CODE:07")) {
            errorMessage = getActivity().getString(R.string.ble_link_error_07);
        }
        DebugLog.logTagged("BLE_LINK", logPrefix + "handlerError errorMessage:" + errorMessage);
    }

    private void hideLoading() {
        loadingImage.setVisibility(View.GONE);
        loadingImage.clearAnimation();
    }

    private void initDeviceAndStart() {
        // Reads the device that the device check stored on the activity.
        deviceItem = ((LinkDeviceAddActivity) getActivity()).getSelectedDevice();
        DebugLog.logTagged("BLE_LINK", "ssid: " + deviceItem.ssidName + ",Name=" + deviceItem.Name);
        // Makes the device both the active device and the last device.
        WAApplication.instance.lastDevice = WAApplication.instance.activeDevice = deviceItem;
        setSilentUpgrade();
        // With no status, the baseline keeps its earlier value, 0 on first use.
        if (deviceItem.devStatus != null) {
            lastUpdateCheckCount = deviceItem.devStatus.update_check_count;
        }
        queryDeviceStatus();
        // Starts the 20 s check; its ticks read the `devStatus` that `queryDeviceStatus` fills in.
        upgradeCheckTimer.start();
    }

    private void queryDeviceStatus() {
        // If the device isn't in `DeviceListHolder`, no query runs and no retry is scheduled.
        Device device = DeviceListHolder.getInstance().findDevice(deviceItem.uuid);
        if (device != null) {
            DlnaDeviceSession.queryDeviceInfo(device, new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map data) {
                    if (data.containsKey("Status")) {
                        // Replaces `devStatus` with the parsed "Status" entry; this is the value
                        // `onTick` inspects.
                        DeviceProperty deviceProperty = DeviceProperty.withJsonConvert(data.get("Status").toString());
                        deviceItem.devStatus =  deviceProperty;
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // Retries every 5 s until a query succeeds or `onFinish` clears
                    // `delayHandler`.
                    delayHandler.postDelayed(() -> queryDeviceStatus(), 5 * 1000);
                }
            });

        }
    }


    private void setSilentUpgrade() {
        // The outcome is only logged. This runs on entry to `initDeviceAndStart` and again in
        // `onFinish`.
        DeviceCommands.sendSilenceUpgrade(deviceItem, "2:0", "5:0", new EmptyCallback() {
            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                DebugLog.logWarning("UPGRADE", "---set silence upgrade fail");
            }

            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                DebugLog.logTagged("UPGRADE", "---set silence upgrade success");
            }
        });
    }
}
