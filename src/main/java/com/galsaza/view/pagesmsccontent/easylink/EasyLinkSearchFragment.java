/*
 * Runs the device search step. It shows a spinning loader and dot text, and while resumed a
 * background thread probes each registered master device about once a second. After each probe it
 * posts a result check to the main thread. The check exits the link activity once a BLE backup
 * device is known, any master device exists, or more than 10 s have passed since startTime, each
 * time setting MusicContentPagersActivity.pageSwitching. onResume restarts the timer and thread
 * and, when AppConfig.enableBleScan is set, enters the base permission chain that can end in
 * onBluetoothEnabled starting a BLE scan. onPause stops the thread.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.g.blescan.BleScanManager;
import com.lp.ble.manager.LpBleServiceManager;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.action.command.DeviceCommands;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.zoundindustries.marshallvoice.R;

import config.AppConfig;

import java.util.List;

public class EasyLinkSearchFragment extends EasyLinkBaseFragment {
    private final String logTag = " FragEasyLinkNewSearchDevices ";
    private final int searchTimeoutMs = 10000;
    private final int scanTimeoutMs = 10000;
    private final int delayMs = 5000;
    private ImageView loadingImage;
    private TextView hintText;
    private Button addButton;
    private View rootView;
    /**
     * Created on the main thread and used only to post runnables, both the result checks and the
     * delayed no-Wi-Fi step. onDestroyView clears it.
     */
    private Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
        }
    };
    private DeviceScanThread scanThread;
    /**
     * Reset in initViews and in every onResume, so the 10 s timeout counts from the latest resume.
     */
    private long startTime;

    private void navigateToDirectSelect(View view) {
        if (getActivity() != null) {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
        }
    }

    /**
     * Runs on the scan thread. It sends a query to each master device and returns how many there
     * are; an empty registry returns 0.
     */
    private int fetchAndProbeDevices() {
        List<DeviceItem> masterDevices = MasterDeviceRegistry.getInstance().getMasterDevices();
        for (DeviceItem queryDeviceInfo : masterDevices) {
            queryDeviceInfo(queryDeviceInfo);
        }
        return masterDevices.size();
    }

    private void postCheckScanResult(int totalDeviceCount) {
        // Skips posting once the fragment is detached. checkScanResult still checks getActivity()
        // itself, because the fragment may detach before the posted runnable runs.
        if (getActivity() != null && isAdded()) {
            this.timeoutHandler.post(() -> checkScanResult(totalDeviceCount));
        }
    }

    private void checkScanResult(int totalDeviceCount) {
        long currentTime = System.currentTimeMillis();
        DebugLog.logTagged("SEARCH_DEVICE", " FragEasyLinkNewSearchDevices search devs curtime - startTime = " + (currentTime - this.startTime));
        // Checks in order: BLE backup devices, then master device count, then timeout. For
        // example, with no devices a check 10500 ms after startTime exits, while one at exactly
        // 10000 ms waits for the next tick.
        if (BleScanManager.INSTANCE.getBackupDevices().size() > 0) {
            if (getActivity() != null) {
                DebugLog.logTagged("SEARCH_DEVICE", " FragEasyLinkNewSearchDevices HAS BLE DEVICE, GO TO HOMEPAGE");
                MusicContentPagersActivity.pageSwitching = true;
                ((LinkDeviceAddActivity) getActivity()).exitWithAnimation();
            }
        } else if (totalDeviceCount > 0) {
            if (getActivity() != null) {
                DebugLog.logTagged("SEARCH_DEVICE", " FragEasyLinkNewSearchDevices HAS UPNP DEVICE, GO TO HOMEPAGE");
                MusicContentPagersActivity.pageSwitching = true;
                ((LinkDeviceAddActivity) getActivity()).exitWithAnimation();
            }
        } else if (currentTime - this.startTime > 10000 && getActivity() != null) {
            DebugLog.logTagged("SEARCH_DEVICE", " FragEasyLinkNewSearchDevices NO DEVICE, GO TO HOMEPAGE");
            MusicContentPagersActivity.pageSwitching = true;
            ((LinkDeviceAddActivity) getActivity()).exitWithAnimation();
        }
    }

    class DeviceScanThread extends Thread {
        /**
         * Cleared by stopScan; the loop ends at its next test, after the current probe and sleep.
         */
        private boolean running = true;

        private void scanLoop() {
            // If the fragment is detached when the thread starts, run ends without probing.
            if (EasyLinkSearchFragment.this.getActivity() != null) {
                try {
                    // Waits one second before the first probe.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                while (this.running) {
                    EasyLinkSearchFragment easyLinkSearchFragment = EasyLinkSearchFragment.this;
                    easyLinkSearchFragment.postCheckScanResult(easyLinkSearchFragment.fetchAndProbeDevices());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }

        /**
         * Does not interrupt the thread; the loop notices the flag after its current sleep.
         */
        public void stopScan() {
            this.running = false;
        }

        @Override
        public void run() {
            super.run();
            scanLoop();
        }
    }

    private void queryDeviceInfo(DeviceItem deviceItem) {
        if (getActivity() != null) {
            // The callback only calls the superclass methods, so the reply is not used here; only
            // the request is sent.
            DeviceCommands.sendSilenceUpgrade(deviceItem, "2:0", "5:0", new EmptyCallback() {

                @Override
                public void onFailure(Exception exc) {
                    super.onFailure(exc);
                }

                @Override
                public void onSuccess(Object obj) {
                    super.onSuccess(obj);
                }
            });
        }
    }

    private void navigateToNoWifi() {
        if (getActivity() != null) {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_NOWIFI);
        }
    }

    @Override
    public void onBluetoothEnabled() {
        // Starts the BLE scan only when LpBleServiceManager is ready; otherwise it returns
        // silently.
        if (!LpBleServiceManager.getInstance().isReady()) {
            return;
        }
        DebugLog.logTagged("SEARCH_DEVICE", " FragEasyLinkNewSearchDevices  startScan++");
        BleScanManager.INSTANCE.startScan();
    }

    @Override
    public void onStepEnter() {
        super.onStepEnter();
        // Moves to the no-Wi-Fi step one second after entry unless onDestroyView clears the
        // handler first.
        this.timeoutHandler.postDelayed(() -> navigateToNoWifi(), 1000);
    }

    public void bindAddClick() {
        this.addButton.setOnClickListener(view -> navigateToDirectSelect(view));
    }

    public void startLoadingAnimation() {
        // Rotates around the image's own centre (pivot type 1 is relative to self, at 0.5/0.5). A
        // repeat count of -1 repeats forever, one turn every 1500 ms, at constant speed.
        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f, 1, 0.5f, 1, 0.5f);
        rotateAnimation.setRepeatCount(-1);
        rotateAnimation.setDuration(1500);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        this.loadingImage.setAnimation(rotateAnimation);
        updateAnimation();
    }

    public void initViews() {
        this.startTime = System.currentTimeMillis();
        this.hintText = this.rootView.findViewById(R.id.txt_hint);
        this.loadingImage = this.rootView.findViewById(R.id.anim_load);
        this.addButton = this.rootView.findViewById(R.id.btn_add);
        // Starts the base class dot cycle on this layout's txt_point.
        initStatusText(this.rootView);
    }

    public void updateAnimation() {
        if (this.rootView == null) {
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (this.rootView == null) {
            // The layout is inflated once, but initViews runs again on each onCreateView and
            // resets startTime and the dot cycle.
            this.rootView = layoutInflater.inflate(R.layout.frag_link_add_new, null);
        }
        initViews();
        bindAddClick();
        startLoadingAnimation();
        setupViews(this.rootView);
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Handler handler = this.timeoutHandler;
        if (handler != null) {
            // Removes pending result checks and the delayed no-Wi-Fi navigation, so neither runs
            // after the view is gone.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DeviceScanThread deviceScanThread = this.scanThread;
        if (deviceScanThread != null) {
            // Nulling the field lets onResume start a fresh thread; the old one exits after its
            // current sleep.
            deviceScanThread.stopScan();
            this.scanThread = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives a full 10 s of searching again after each return to the screen.
        this.startTime = System.currentTimeMillis();
        // A new thread starts only if onPause cleared the previous one, so only one scan thread
        // exists at a time.
        if (this.scanThread == null) {
            DeviceScanThread deviceScanThread = new DeviceScanThread();
            this.scanThread = deviceScanThread;
            deviceScanThread.start();
        }
        if (AppConfig.enableBleScan) {
            // BLE scanning starts through this chain only when allowBleLink is true and the
            // adapter is already on.
            requestBlePermission();
        }
    }
}
