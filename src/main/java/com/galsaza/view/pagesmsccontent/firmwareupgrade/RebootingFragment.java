package com.galsaza.view.pagesmsccontent.firmwareupgrade;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceListHolder;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.callback.DeviceStatusCallback;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareChecker;
import com.galsaza.action.command.DeviceCommands;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.directlink.DirectLinkBaseFragment;
import com.galsaza.view.pagesmsccontent.firmware.FirmwareInfo;
import com.zoundindustries.marshallvoice.R;

import org.teleal.cling.model.meta.Device;

import java.util.Map;

/**
 * Waits for the device to come back after a firmware update and shows the result.
 */
public class RebootingFragment extends DirectLinkBaseFragment {
    private View rootView;
    private DeviceSearchThread searchThread;
    private String targetSsid = "";
    private String targetUuid = "";
    private String targetModel = "";
    private ImageView animImage;
    int modelId;


    /**
     * Caps the wait for the device to return. It runs for 130 s, as set in initFields, and on
     * expiry ends the search loop and shows the failure result.
     */
    class UpgradeTimeoutTimer extends CountDownTimer {

        public UpgradeTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            AppLogger.logTagged("UPGRADE", "cannot found device, update failed!");
            // Clearing the flag ends the search loop after its current pass.
            searchThread.running = false;
            navigateToResult(false);
        }
    }

    UpgradeTimeoutTimer timeoutTimer;
    private boolean resultShown = false;

    /**
     * Adds the result page on top of this one.
     */
    final void navigateToResult(boolean success) {
        UpdateCompleteFragment upgradingFrag = new UpdateCompleteFragment();
        upgradingFrag.setSuccess(success);
        ((LinkDeviceAddActivity) getActivity()).addFragment(upgradingFrag, true);
    }

    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Looks up the registry by targetSsid, which initFields fills from the step state's getUuid().
     */
    class DeviceSearchThread extends Thread {
        public boolean running = true;

        @Override
        public void run() {
            super.run();
            while (running) {
                DeviceItem item = MasterDeviceRegistry.getInstance().findDevice(targetSsid);
                // The one-second pause is inside the found branch. While the device is absent, the
                // loop queries again without waiting.
                if (item != null) {
                    AppLogger.logTagged("UPGRADE", "find the device:" + item.ssidName);
                }
                if (item != null) {
                    Device device = DeviceListHolder.getInstance().findDevice(item.uuid);
                    if (device != null) {
                        DeviceItem finalItem = item;
                        // The query is asynchronous and the loop keeps going, so several queries
                        // can be outstanding until a callback clears running.
                        DlnaDeviceSession.queryDeviceInfo(device, new DeviceStatusCallback() {
                            @Override
                            public void onSuccess(Map status) {
                                AppLogger.logTagged("UPGRADE", "isSearching  makeDlnaGetControlDeviceInfo  onSuccess");
                                // Without a Status entry, the item's previous devStatus is checked
                                // instead.
                                if (status.containsKey("Status")) {
                                    DeviceProperty dp = DeviceProperty.withJsonConvert(status.get("Status").toString());
                                    finalItem.devStatus = dp;
                                }
                                AppLogger.logTagged("UPGRADE", "TimerThread    " + modelId + "     " + finalItem.ssidName + "     " + finalItem.devStatus.VersionUpdate + "     " + finalItem.devStatus.build);
                                // updated when no newer version is reported and, for update type 4, the build is not the backup one
                                boolean isUpdated = true;
                                if (modelId == 4) {
                                    if (finalItem.devStatus.build.equals("backup")) {
                                        isUpdated = false;
                                    }
                                }
                                isUpdated = finalItem.devStatus.hasNewVersion() ? false : isUpdated;
                                // Stops the loop and the timeout, then switches screens on the
                                // main thread through the handler.
                                if (isUpdated) {
                                    running = false;
                                    if (timeoutTimer != null) {
                                        timeoutTimer.cancel();
                                    }
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (resultShown || getActivity() == null) {
                                                    return;
                                                }
                                                resultShown = true;
                                                AppLogger.logTagged("UPGRADE", "found device, update success!");
                                                ((LinkDeviceAddActivity) getActivity()).setSelectedDevice(finalItem);
                                                setSilentUpgrade(finalItem);
                                                // Both the last device and the active device point
                                                // to the returned item.
                                                WAApplication.instance.lastDevice = WAApplication.instance.activeDevice = finalItem;
                                                navigateToResult(true);
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                // Errors are only logged. Polling continues until success or the
                                // timeout.
                                AppLogger.logTagged("UPGRADE", "isSearching  makeDlnaGetControlDeviceInfo  onSuccess");
                            }
                        });
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    final void setSilentUpgrade(DeviceItem item) {
        DeviceCommands.sendSilenceUpgrade(item, "2:0", "5:0", new EmptyCallback() {
            @Override
            public void onSuccess(Object obj) {
                super.onSuccess(obj);
                AppLogger.logTagged("UPGRADE", "---set silence upgrade success");
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                AppLogger.logWarning("UPGRADE", "---set silence upgrade fail");
            }

        });
    }

    /**
     * The spinner turns once every 1.5 s without end. The timer and the search thread start
     * together.
     */
    public void startRebooting() {
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1500);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        if (animImage != null) {
            animImage.setAnimation(rotateAnimation);
        }

        timeoutTimer.start();
        searchThread.start();

        startDeviceSearch();
    }

    private void startDeviceSearch() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Initialisation is guarded by rootView, so the search thread is started once. A second
        // Thread.start would throw IllegalThreadStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rebooting, null);
            initFields();
            bindListeners();
            startRebooting();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Ends the search loop and drops posted callbacks, so navigateToResult cannot run after
        // destroy.
        searchThread.running = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        FirmwareChecker.stopped = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void initFields() {
        FirmwareInfo stepState = ((LinkDeviceAddActivity)getActivity()).getStepState();

        // The registry lookup key comes from the step state's getUuid(). modelId selects the
        // backup-build rule in the success check.
        targetSsid = stepState.getUuid();
        targetUuid = stepState.getNewVersion();
        targetModel = stepState.getMcuVersion();
        modelId = stepState.getUpdateType();


        // 130 000 ms is a 130 s limit. The 1 s ticks do nothing.
        timeoutTimer = new UpgradeTimeoutTimer(130000, 1000);
        searchThread = new DeviceSearchThread();

        animImage = rootView.findViewById(R.id.anim_load);

        initStatusText(rootView);
    }

    public void bindListeners() {
    }
}
