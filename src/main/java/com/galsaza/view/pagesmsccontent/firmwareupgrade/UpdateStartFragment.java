package com.galsaza.view.pagesmsccontent.firmwareupgrade;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.action.upgrade.FirmwareUpgrader;
import com.galsaza.action.upgrade.UpgradeListener;
import com.galsaza.action.upgrade.UpgradeMarker;
import com.galsaza.action.upgrade.UpgradeStatus;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceListHolder;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareChecker;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.view.pagesmsccontent.deviceinfo.BaseDeviceInfoFragment;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.firmware.FirmwareInfo;
import com.zoundindustries.marshallvoice.R;

import org.teleal.cling.model.meta.Device;

public class UpdateStartFragment extends BaseDeviceInfoFragment {
    private boolean failed;
    private FailTimer failTimer;
    private ImageView animView;
    private TextView statusText;
    private Button nextButton;
    private LinearLayout buttonGroup;
    private RelativeLayout upgradeLayout, rebootLayout;
    private RelativeLayout textLayout;
    public Context context;
    public Activity activity;
    private ProgressBar progressBar;
    private float progressOffset = 0;
    private View rootView = null;
    private String firmwareVersion = "", deviceModel = "", deviceUuid = "";
    NotFoundTimer notFoundTimer;
    private SearchThread searchThread;
    int updateMode;
    private DeviceItem deviceItem;
    Handler handler = new Handler(Looper.getMainLooper());
    private boolean splitProgress = true;

    /**
     * Without a selected device or step state there is nothing to upgrade, so the controls are
     * hidden and the page goes straight to failure. Otherwise only the start buttons are shown.
     */
    private void resolveInitialState() {
        LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
        FirmwareInfo info = activity.getStepState();
        if (deviceItem == null || info == null) {
            buttonGroup.setVisibility(View.GONE);
            upgradeLayout.setVisibility(View.GONE);
            gotoFailed();
        } else {
            setUpgradeLayoutVisible(false);
        }
    }

    /**
     * In single-bar mode this fills the bar. It then drops the last device from the service
     * manager and the master registry and notifies observers. If lastDevice is null, only the view
     * changes happen.
     */
    private void resetAfterUpgrade() {
        if (!splitProgress) progressBar.setProgress(100);
        statusText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        DeviceItem device = WAApplication.instance.lastDevice;
        if (null == device) return;
        String uuid = device.uuid;
        WAApplication.serviceManager.removeDevice(uuid);
        MasterDeviceRegistry.getInstance().removeDeviceByUuid(uuid);
        RightFragObservable.getInstance().notifyDeviceRemoved();
    }

    /**
     * Runs at most once per page in practice. It cancels the fail timer, stops the search loop and
     * clears every queued runnable, including a pending delayed completion, before the result page
     * is added.
     */
    final void gotoComplete(boolean success) {
        if (getActivity() == null)
            return;

        DebugLog.logTagged("UPGRADE", "gotoComplete");
        if (failTimer != null) {
            failTimer.cancel();
            failTimer = null;
        }

        this.searchThread.running = false;
        FirmwareChecker.stopped = false;
        if (this.handler != null)
            this.handler.removeCallbacksAndMessages(null);

        UpdateCompleteFragment complete = new UpdateCompleteFragment();
        complete.setSuccess(success);

        LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
        activity.addFragment(complete, true);
    }

    /**
     * The bar reset is posted before the failed check, so every call clears it. Only the first
     * call adds a failure page.
     */
    private void gotoFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(0);
            }
        });

        if (failed)
            return;

        if (getActivity() == null || !isAdded())
            return;

        DebugLog.logTagged("UPGRADE", "gotoFailed");

        failed = true;
        UpdateCompleteFragment complete = new UpdateCompleteFragment();
        complete.setSuccess(false);

        LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
        activity.addFragment(complete, true);
    }


    synchronized private void startReboot() {
        showRebooting();
    }

    // Puts the device into silent upgrade mode
    final void setSilentUpgrade(DeviceItem devItem) {
        // The result is only logged. A failure here does not change the upgrade flow.
        com.galsaza.action.command.DeviceCommands.sendSilenceUpgrade(devItem, "2:0", "5:0", new EmptyCallback() {
            @Override
            public void onFailure(Exception arg0) {
                super.onFailure(arg0);
                DebugLog.logWarning("UPGRADE", "---set silence upgrade fail");
            }

            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                DebugLog.logTagged("UPGRADE", "---set silence upgrade success");
            }
        });
    }

    /**
     * After 130 s without the device reappearing, stops the search and reports failure. Cancelled
     * by DeviceInfoCallback on success.
     */
    class NotFoundTimer extends CountDownTimer {
        public NotFoundTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            DebugLog.logTagged("UPGRADE", "cannot found device, update failed!");
            searchThread.running = false;
            gotoComplete(false);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    /**
     * Polls the registry until running is cleared, either by DeviceInfoCallback on a successful
     * info query or by the not-found timer.
     */
    class SearchThread extends Thread {
        public boolean running = true;
        final UpdateStartFragment fragment = UpdateStartFragment.this;

        private SearchThread() {
        }

        @Override
        public void run() {
            super.run();

            while (running) {
                // The lookup key is whatever firmwareVersion holds, which is copied from
                // FirmwareInfo.getUuid().
                DeviceItem item = MasterDeviceRegistry.getInstance().findDevice(UpdateStartFragment.this.firmwareVersion);
                //check if the new device is ready
                if (item != null) {
                    DebugLog.logTagged("UPGRADE", "find the device:" + item.ssidName);
                    Device device = DeviceListHolder.getInstance().findDevice(item.uuid);
                    if (device != null)
                        DlnaDeviceSession.queryDeviceInfo(device, new DeviceInfoCallback(this, item));

                    // Waits 1 s between info queries only after a match, so one query goes out per
                    // second while the device is visible.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void setUpgradeLayoutVisible(boolean upgradeVisible) {
        upgradeLayout.setVisibility(upgradeVisible ? View.VISIBLE : View.GONE);
        buttonGroup.setVisibility(upgradeVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Reloads the step fields, then posts the view switch to the main looper so it runs on the UI
     * thread whatever thread calls this.
     */
    private void showRebooting() {
        DebugLog.logTagged("UPGRADE", "device start reboot");
        LinkDeviceAddActivity activity1 = (LinkDeviceAddActivity) getActivity();
        FirmwareInfo info = activity1.getStepState();

        firmwareVersion = info.getUuid();
        deviceModel = info.getNewVersion();
        deviceUuid = info.getMcuVersion();
        updateMode = info.getUpdateType();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Rotates about its own centre. One full turn takes 1.5 s at constant speed and
                // repeats until the view is changed.
                RotateAnimation animation = new RotateAnimation(
                        0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setRepeatCount(RotateAnimation.INFINITE);
                animation.setDuration(1500);
                animation.setInterpolator(new LinearInterpolator());
                if (animView != null) animView.setAnimation(animation);
                textLayout.setVisibility(View.GONE);
                rebootLayout.setVisibility(View.VISIBLE);
                statusText.setText("");
            }
        });
    }

    /**
     * When it runs out, the upgrade is treated as failed. In single-bar mode onWriteProgress
     * restarts it on each write step, so it fires only after 30 s without progress.
     */
    class FailTimer extends CountDownTimer {
        public FailTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            gotoFailed();
        }

        @Override
        public void onTick(long arg0) {

        }
    }

    private void startUpgrade() {
        setLoading(true);
        FirmwareUpgrader.startUpgrade(this.deviceItem, this.upgradeCallback);
    }

    final UpgradeListener upgradeCallback = new UpgradeListener() {
        @Override
        public void onStart() {
            DebugLog.logTagged("UPGRADE firmware", "upcmd onstart");
            setUpgradeLayoutVisible(true);
        }

        // State codes come from UpgradeStatus. Only 100 and 102 end this page directly. States 2
        // and 5 reset but do not navigate.
        @Override
        public void onStatus(UpgradeStatus status, String date) {
            int progress;
            switch (status.state) {
                case 6:
                    DebugLog.logTagged("UPGRADE firmware", "upcmd complete");
                    setLoading(false);
                    resetAfterUpgrade();
                    // In split mode the bar moves into the reboot third. Otherwise the write phase
                    // is finished at 100.
                    if (splitProgress)
                        updateRebootProgress(status.progress);
                    else
                        onWriteProgress(100);
                    startReboot();
                    break;
                case 2:
                    DebugLog.logTagged("UPGRADE firmware", "upcmd download failed");
                    setLoading(false);
                    resetAfterUpgrade();
                    break;
                case 0:
                    DebugLog.logTagged("UPGRADE firmware", "upcmd unknown");
                    break;
                case 1:
                    setLoading(false);
                    progress = status.progress;
                    DebugLog.logTagged("UPGRADE firmware", "upcmd download start:" + progress);
                    onDownloadProgress(progress);

                    break;
                case 3:
                    setLoading(false);
                    progress = status.progress;
                    DebugLog.logTagged("UPGRADE firmware", "upcmd write start:" + progress);
                    onWriteProgress(progress);
                    break;
                case 4:
                    DebugLog.logTagged("UPGRADE firmware", "upcmd write finish");
                    setLoading(false);
                    break;
                case 100:
                    // fill the progress bar, then report success shortly after
                    updateRebootProgress(100);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gotoComplete(true);
                        }
                    }, 500);
                    break;
                case 102:
                    gotoComplete(false);
                    break;
                case 5:
                    DebugLog.logTagged("UPGRADE firmware", "upcmd write failed");
                    setLoading(false);
                    resetAfterUpgrade();
                    break;
            }
        }
    };

    final UpgradeMarker noopCallback = new UpgradeMarker() {

    };

    /**
     * Download fills the first third in split mode: 60 % becomes 20.
     */
    private void onDownloadProgress(final int progress) {
        if (handler == null)
            return;
        if (getActivity() == null)
            return;
        if (failed)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                statusText.setText(getString(R.string.marshall_adddevice_Downloading_));
                if (progress <= 0 || progress > 100)
                    return;

                if (splitProgress)
                    updateProgress(progress / 3);
                else
                    updateProgress(progress);
            }
        });
    }

    /**
     * The bar only moves forward. Values of 0 or below, over 100, or below the current value are
     * ignored. At 40, a call with 35 does nothing.
     */
    private void updateProgress(final int percent) {
        if (handler == null)
            return;

        if (getActivity() == null)
            return;

        if (failed)
            return;

        handler.post(new Runnable() {
            public void run() {
                if (percent > 0 && progressBar.getProgress() <= percent && percent <= 100) {
                    if (Build.VERSION.SDK_INT >= 24)
                        progressBar.setProgress(percent, true);
                    else
                        progressBar.setProgress(percent);
                }
            }
        });
    }

    /**
     * The reboot phase fills the last third: 100 becomes 67 + 33 = 100, and 30 becomes 77.
     */
    private void updateRebootProgress(final int status) {
        if (handler == null)
            return;

        if (getActivity() == null)
            return;

        DebugLog.logTagged("UPGRADE firmware", "updateRebootStatus：" + status);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (status > 0 && status <= 100)
                    updateProgress(67 + status / 3);
            }
        });
    }

    synchronized private void onWriteProgress(final int progress) {
        
        if (getActivity() == null) return;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusText.setText(getString(R.string.marshall_setting_Updating_firmware_));
                }
            });

        }


        // Only in single-bar mode. Below 95 the 30 s fail timer restarts. At 100 it is cancelled
        // and the bar is left untouched. From 95 to 99 the timer keeps running.
        if (!splitProgress && failTimer != null) {
            if (progress < 95) {
                failTimer.cancel();
                failTimer.start();
            } else if (progress == 100) {
                failTimer.cancel();
                return;
            }
        }

        if (handler == null || failed)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progress <= 0 || progress > 100)
                    return;

                // Writing fills the middle third in split mode: 60 becomes 33 + 20 = 53.
                if (splitProgress)
                    updateProgress(33 + progress / 3);
                else
                    updateProgress(progress);
            }
        });
    }

    private void setLoading(boolean loading) {
    }

    public UpdateStartFragment() {

    }

    public void bindListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpgrade();
            }
        });
    }

    public void initData() {

    }

    /**
     * Called from every onCreateView, so the timers and the search thread are recreated each time
     * the view is built.
     */
    public void initViews() {
        LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
        deviceItem = activity.getSelectedDevice();
        this.failTimer = new FailTimer(30000, 1000);
        animView = rootView.findViewById(R.id.anim_load);
        progressBar = rootView.findViewById(R.id.upgrade_progressbar);
        nextButton = rootView.findViewById(R.id.btn_next);
        buttonGroup = rootView.findViewById(R.id.btn_group);
        upgradeLayout = rootView.findViewById(R.id.layout_upgrade);
        rebootLayout = rootView.findViewById(R.id.reboot_layout);
        textLayout = rootView.findViewById(R.id.txt_layout);
        statusText = rootView.findViewById(R.id.txt_upgrade);

        // Both layouts start hidden. resolveInitialState then decides which one to show.
        rebootLayout.setVisibility(View.GONE); // 开始不显示该页面
        upgradeLayout.setVisibility(View.GONE); // 开始不显示该页面
        buttonGroup.setVisibility(View.GONE);
        FirmwareInfo info = activity.getStepState();
        if (info != null) {
            firmwareVersion = info.getUuid();
            deviceModel = info.getNewVersion();
            deviceUuid = info.getMcuVersion();
            updateMode = info.getUpdateType();
        }

        // The not-found window is 130 s with 1 s ticks. onTick is unused.
        this.notFoundTimer = new NotFoundTimer(130 * 1000, 1000);
        searchThread = new SearchThread();
        startDotsAnimation(rootView);
        resolveInitialState();
    }

    @Override
    public void onMore() {
        super.onMore();
    }

    @Override
    public void onBack() {
        super.onBack();
        if (this.getActivity() != null) {
            this.getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while the upgrade page is open.
        this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused when the view is recreated. It is not attached to
        // the container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_upgrade_start,
                    null);
        }
        this.context = getActivity();
        this.activity = getActivity();

        initViews();
        bindListeners();
        initData();

        return rootView;
    }


    /**
     * Cancels the fail timer and drops queued runnables so nothing touches the views after
     * destruction.
     */
    @Override
    public void onDestroy() {
        if (this.failTimer != null) {
            this.failTimer.cancel();
            this.failTimer = null;
        }
        if (this.handler != null)
            this.handler.removeCallbacksAndMessages(null);
        if (this.getActivity() != null)
            this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
}
