/*
 * Runs the last step of a direct link. It takes the last device and asks it to join a Wi-Fi
 * network: the typed hidden SSID and password when BLE link is on, otherwise the scanned AP with
 * the given password. On success, a background thread checks every 2.5s for the device in the
 * master registry with netstat 2, and also checks that the phone stays on the target SSID. Once
 * the device is online, it becomes the activity's selected device, its status is queried,
 * silence-upgrade settings are sent and a 10s countdown starts. The countdown leads to the upgrade
 * page or the rename page; failures and timeouts show the connect-failed step, and onDestroyView
 * stops both the thread and the countdown.
 */
package com.galsaza.view.pagesmsccontent.easylink.directlink;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.action.DeviceConnector;
import com.galsaza.action.DeviceController;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ApScanItem;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceListHolder;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.callback.DeviceStatusCallback;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.action.command.DeviceCommands;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.firmware.FirmwareInfo;
import com.galsaza.view.pagesmsccontent.firmware.FirmwareInfoFactory;
import com.zoundindustries.marshallvoice.R;

import java.util.Map;

import org.teleal.cling.model.meta.Device;

public class FragDirectAlmostDone extends DirectLinkBaseFragment {
    private View rootView = null;
    private Activity activity;
    private TextView hintText;
    private ImageView loadAnim;
    Resources resources = WAApplication.instance.getResources();
    /**
     * Main-looper handler that runs UI steps posted from the polling thread and delayed status
     * retries; onFinish clears every pending callback on it.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Copied from WAApplication.lastDevice in initDevice; its uuid is used for every registry and
     * DLNA lookup, so the later steps assume it is non-null.
     */
    DeviceItem deviceItem = null;

    /**
     * Baseline update_check_count taken when the device comes online; the countdown reads a larger
     * value as the check having finished with no upgrade. It stays 0 if devStatus was null at that
     * moment.
     */
    private int checkCount;
    /**
     * Created at most once, on the first successful connect request; the null check in both
     * callbacks keeps a second poller from starting.
     */
    WifiStatusThread wifiThread = null;

    /**
     * Built in initViews and started by onDeviceLinked once the device reports netstat 2.
     */
    private ConnectCountdown countdown;

    /**
     * With no last device this returns and nothing more happens: no connect request, no poller and
     * no failure step. Otherwise it passes the shared scanned AP and the activity's currentLabel
     * as the password.
     */
    private void initDevice() {
        deviceItem = WAApplication.instance.lastDevice;
        if (deviceItem == null) return;
        connectAp(LinkDeviceAddActivity.sharedDevice, ((LinkDeviceAddActivity) getActivity()).currentLabel);
    }

    /**
     * Returns if the fragment is detached. Both branches share the same callback logic: success
     * starts the poller, and failure clears linkInProgress and shows the connect-failed step.
     */
    private void connectAp(ApScanItem apitem, String pass) {
        if (getActivity() == null)
            return;
        LinkDeviceAddActivity linkDeviceAddActivity = ((LinkDeviceAddActivity) getActivity());
        // In BLE mode the apitem and pass arguments are ignored in favour of the hint values held
        // by the activity.
        if (linkDeviceAddActivity.bleLinkEnabled) {
            String hiddenSsid = linkDeviceAddActivity.ssidHint;
            String hiddenPass = linkDeviceAddActivity.passwordHint;
            DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  " + deviceItem.ssidName + " connectApWithHide, SSID: " + hiddenSsid);
            DeviceConnector.connectApWithHide(deviceItem, hiddenSsid, hiddenPass, new EmptyCallback() {
                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  ApcliConfigAction.connectAp onFailure");
                    // showStep changes the visible page, so it is posted through runOnUiThread
                    // instead of running in the callback directly.
                    activity.runOnUiThread(() -> showConnectFailed());
                }

                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);
                    DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  ApcliConfigAction.connectAp onSuccess");
                    if (wifiThread == null) {
                        wifiThread = new WifiStatusThread();
                        wifiThread.start();
                    }
                }

                private void showConnectFailed() {
                    LinkDeviceAddActivity.linkInProgress = false;
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CONNECT_FAILED);
                }
            });
        } else {
            // Non-BLE path: the device is asked to join the scanned AP item with the caller's
            // password.
            DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  connectAp--- deviceName " + deviceItem.Name + ", apitemSSID = " + apitem.ssid);
            DeviceConnector.connectWlanAp(deviceItem, apitem, pass, new EmptyCallback() {
                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  ApcliConfigAction.connectAp onFailure");
                    activity.runOnUiThread(() -> showConnectFailed());
                }

                @Override
                public void onSuccess(Object o) {
                    super.onSuccess(o);
                    DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  ApcliConfigAction.connectAp onSuccess");
                    if (wifiThread == null) {
                        wifiThread = new WifiStatusThread();
                        wifiThread.start();
                    }
                }

                private void showConnectFailed() {
                    LinkDeviceAddActivity.linkInProgress = false;
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CONNECT_FAILED);
                }
            });
        }
    }

    /**
     * Called on the polling thread once netstat is 2. It marks the link as in progress, records
     * the baseline count, refreshes status, sends upgrade settings and starts the countdown.
     */
    private void onDeviceLinked() {
        if (getActivity() == null)
            return;
        LinkDeviceAddActivity.linkInProgress = true;
        // remember the current check count so a later increase can be detected
        if (deviceItem.devStatus != null)
            checkCount = deviceItem.devStatus.update_check_count;
        queryDeviceStatus();
        setSilenceUpgrade();
        countdown.start();
    }

    /**
     * If the DLNA device with this uuid is not found, nothing is sent and no retry is scheduled. A
     * failure retries every 5s until a call succeeds or onFinish clears the handler.
     */
    private void queryDeviceStatus() {
        Device device = DeviceListHolder.getInstance().findDevice(deviceItem.uuid);
        if (device != null) {
            DlnaDeviceSession.queryDeviceInfo(device, new DeviceStatusCallback() {
                @Override
                public void onFailure(Throwable error) {
                    handler.postDelayed(() -> retry(), 5000);
                }

                @Override
                public void onSuccess(Map map) {
                    // devStatus is replaced only when the reply has a "Status" entry; otherwise
                    // the old status stays for the countdown to read.
                    if (map.containsKey("Status")) {
                        String status = map.get("Status").toString();
                        DeviceProperty devStatus = DeviceProperty.withJsonConvert(status);
                        deviceItem.devStatus = devStatus;
                    }
                }

                private void retry() {
                    queryDeviceStatus();
                }
            });
        }
    }

    /**
     * Sends the fixed pair "2:0" and "5:0". It runs once on linking and again in onFinish; results
     * are only logged, so a failure never changes the flow.
     */
    private void setSilenceUpgrade() {
        DeviceCommands.sendSilenceUpgrade(deviceItem, "2:0", "5:0", new EmptyCallback() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                DebugLog.logTagged("UPGRADE", "---set silence upgrade success");
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                DebugLog.logWarning("UPGRADE", "---set silence upgrade fail");
            }
        });
    }

    /**
     * Ticks each second on the activity's selected device, which the polling thread set to the
     * online device.
     */
    private class ConnectCountdown extends CountDownTimer {

        public ConnectCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            DeviceItem selectedDevice = ((LinkDeviceAddActivity) getActivity()).getSelectedDevice();
            FirmwareInfo fmInfo = FirmwareInfoFactory.create(selectedDevice);
            // Upgrade path: the activity gets the firmware info and shows the upgrade page, and
            // the timer is cancelled so onFinish never runs.
            if (selectedDevice != null && selectedDevice.devStatus.hasNewVersion() && fmInfo != null) {
                DebugLog.logWarning("DIRECT_LINK", "FragBLEConnConfig---Need Upgrade");
                ((LinkDeviceAddActivity) getActivity()).setStepState(fmInfo);
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_UPGRADE_START);
                countdown.cancel();
            } else {
                if (selectedDevice != null && selectedDevice.devStatus != null) {
                    // A count of -1 is skipped. Example: baseline 3 and current 4 cancels the
                    // timer and calls onFinish at once, reaching the rename page before the full
                    // 10s.
                    if (selectedDevice.devStatus.update_check_count != -1) {
                        DebugLog.logWarning("BLE_LINK", "old checkout count: " + checkCount + "current count: " + selectedDevice.devStatus.update_check_count);
                        if (selectedDevice.devStatus.update_check_count > checkCount) {
                            DebugLog.logWarning("BLE_LINK", "no ota upgrade");
                            countdown.cancel();
                            onFinish();
                        }
                    }
                }
            }
        }

        @Override
        public void onFinish() {
            setSilenceUpgrade();
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RenameFragment fragment = new RenameFragment();
                    ((LinkDeviceAddActivity) getActivity()).addFragment(fragment, true);
                }
            });
        }
    }

    /**
     * Polling loop off the main thread; running is volatile so onDestroyView and the loop itself
     * can stop it between passes.
     */
    class WifiStatusThread extends Thread {
        private final int timeoutMs;
        private volatile boolean running;

        WifiStatusThread() {
            // Longest time the phone may spend off the target SSID before the link is treated as
            // failed.
            timeoutMs = 20 * 1000;
            running = true;
        }

        public void setRunning(boolean r) {
            running = r;
        }

        @Override
        public void run() {
            // Services are shut down, then a 2.5s pause runs before the first check.
            WAApplication.shutdownServices();

            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ApScanItem apitem = LinkDeviceAddActivity.sharedDevice;
            LinkDeviceAddActivity link = (LinkDeviceAddActivity) activity;
            // Without a scanned AP and outside BLE mode there is no SSID to compare, so the thread
            // ends without showing any step.
            if (apitem == null && !link.bleLinkEnabled) {
                DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread---    LinkDeviceAddActivity.apScanItem == null,  return.");
                return;
            }
            // The network typed on the other-network page (ssidHint, with bleLinkEnabled), else the
            // scanned SSID, stored hex-encoded and decoded here to compare with the phone's current
            // SSID, which has its quotes stripped.
            String ssid = link.bleLinkEnabled ? link.ssidHint : ByteUtils.hexToText(apitem.ssid);
            String currentSSID = null;
            // Time the phone was last seen on the target SSID; starting it now gives a 20s grace
            // period from launch.
            long lastTime = System.currentTimeMillis();
            // Set on the first pass; once set, the run is limited to 80s after it.
            long connectTime = -1;

            while (running) {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Example: if connectTime is set at t=5s, the first pass after t=85s posts the
                // connect-failed step and ends the thread.
                if (connectTime > 0 && System.currentTimeMillis() - connectTime > 80 * 1000) {
                    if (getActivity() == null) return;
                    DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread---    timeout 60s");
                    DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread--- finished");
                    handler.post(() -> onConnectFailed());
                    return;
                }
                try {
                    currentSSID = WifiUtils.getConnectionInfo2().getSSID();
                    currentSSID = WAApplication.stripQuotes(currentSSID);
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logTagged("DIRECT_LINK", "getWifiInfo error" + e.getMessage());
                    currentSSID = "";
                }

                if (connectTime < 0) {
                    connectTime = System.currentTimeMillis();
                }
                long pass = System.currentTimeMillis() - connectTime;
                DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread--- connected to wifi: " + currentSSID + "  pass " + pass + "ms");

                DeviceItem device = MasterDeviceRegistry.getInstance().findDevice(deviceItem.uuid);
                if (null != device) {
                    int netStatus = device.devStatus.netstat;
                    DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread--- netstat: " + netStatus + " ip: " + device.IP);
                    // The code treats netstat 2 as the device being online with internet; any
                    // other value keeps polling.
                    if (2 == netStatus) {
                        DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread--- device online success: " + device.ssidName + " netstat: " + netStatus + "   ip:" + device.IP);
                        WAApplication.instance.lastDevice = device;
                        LinkDeviceAddActivity current = (LinkDeviceAddActivity) getActivity();
                        if (current == null) return;
                        current.setSelectedDevice(device);
                        // Stops the loop after this pass; the rest of the pass, including the
                        // property request and SSID check, still runs.
                        running = false;
                        onDeviceLinked();
                    } else {
                        DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread--- device online success: " + device.ssidName + " has not connected to internet");
                    }

                    // Refreshes the registry device's status on every pass, so a later pass sees
                    // an updated netstat.
                    DeviceController.getDeviceProperty(device, new DeviceController.PropertyCallback() {
                        @Override
                        public void onError(Throwable error) {
                            DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread--- requestDeviceProperty onFailed: " + error.getLocalizedMessage());
                        }

                        @Override
                        public void onSuccess(String id, DeviceProperty deviceProperty) {
                            DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread--- requestDeviceProperty onSuccess netstat:" + deviceProperty.netstat);
                            device.devStatus = deviceProperty;
                        }
                    });
                } else {
                    DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread--- device not online, go on...");
                }

                DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread--- finished");
                // the phone must stay on the device's network; give up after 20s away from it
                if (ssid.equals(currentSSID)) {
                    lastTime = System.currentTimeMillis();
                }
                // Example: last seen on the SSID at t=10s; a pass at t=30s gives 20000 >= 20000
                // and posts the timeout step.
                if (System.currentTimeMillis() - lastTime >= timeoutMs) {
                    running = false;
                    DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread--- phone not connected to " + ssid + " after 20s, go to failure page.");
                    handler.post(() -> onConnectTimeout());
                    return;
                }
            }
        }

        /**
         * Posted through the handler, so it runs on the main thread.
         */
        private void onConnectFailed() {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CONNECT_FAILED);
        }

        private void onConnectTimeout() {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CONNECT_FAILED);
        }
    }

    /**
     * Full turn about the view centre every 1.5s, repeating forever; the linear interpolator keeps
     * the speed constant.
     */
    public void startLoadAnimation() {
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1500);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        if (loadAnim != null)
            loadAnim.setAnimation(rotateAnimation);
        onAnimationStarted();
    }

    private void onAnimationStarted() {

    }

    /**
     * init views
     */
    public void initViews() {
        setMoreVisible(rootView, false);
        setBackVisible(rootView, false);

        // 10s total with 1s ticks, so about ten checks before onFinish.
        countdown = new ConnectCountdown(10000, 1000);
        hintText = rootView.findViewById(R.id.txt_hint);
        loadAnim = rootView.findViewById(R.id.anim_load);
        initStatusText(rootView);
        // This runs on every onCreateView, even when rootView is reused, so each view creation
        // sends a new connect request.
        initDevice();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once with no parent; later calls reuse the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_almost_done_android_o, null);
        }
        // Kept for the connect callbacks' runOnUiThread and for the polling thread's cast to
        // LinkDeviceAddActivity.
        activity = getActivity();
        initViews();
        onViewReady();
        startLoadAnimation();
        return rootView;
    }

    public void onViewReady() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DebugLog.logTagged("DIRECT_LINK", " FragDirectAlmostDone_Android_O onDestroyView");
        // The flag stops the loop only after its current sleep ends, because the thread is not
        // interrupted; callbacks already posted to the handler stay queued.
        if (wifiThread != null) {
            wifiThread.setRunning(false);
        }
        if (countdown != null) {
            countdown.cancel();
        }
    }
}
