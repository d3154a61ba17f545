/*
 * Collects device syslogs and uploads a feedback log, and reports each outcome to an
 * uploadOperationCallback. For firmware logs, downloadFirmwareLogs fetches each master's syslog
 * and saves it after a delay. Its slaves are then fetched and saved one by one on a worker thread.
 * Each finished device is counted through addCompleted, so the stored callback fires once, when
 * the count reaches the list size. For feedback, sendFeedback starts a polling timer with
 * monitorUpload and then hands the log to StatisticManager through uploadLog; the upload listener
 * only sets uploadStatus and feedbackResult, and the timer reports them. The singleton shares
 * these counters, the callback and the timer across calls, so each new run resets the state of the
 * one before.
 */
package com.galsaza.action.log;

import android.os.Handler;
import android.os.Looper;

import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.model.OnUpLoadLogListener;
import com.zentalia.statisticslibrary.utils.StatisticsLog;
import com.galsaza.action.log.upload.LogFileCleaner;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.action.log.io.FileUtils;
import com.galsaza.action.log.firmware.DeviceInfoParam;
import com.galsaza.action.log.firmware.FirmwareSysLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.http.HttpResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FeedbackSender {
    /**
     * Upload limit in milliseconds (150 s); the polling timer reports a final result once this
     * much time has passed since monitorUpload started it.
     */
    private final int timeoutMs = 150000;
    /**
     * Holds the upload outcome text: the confirmationID on success or the exception message on
     * failure. monitorUpload resets it to null and the upload listener recreates it.
     */
    private volatile HttpResult feedbackResult = new HttpResult();
    /**
     * -1 while an upload is pending, 0 after success, 1 after failure; written by the upload
     * listener and polled by the timer.
     */
    private volatile int uploadStatus = -1;
    /**
     * Current polling timer; the upload listener compares the timer it captured with this one to
     * drop results from a superseded upload.
     */
    private volatile Timer timer;
    private static FeedbackSender instance;
    /**
     * Devices finished in the current firmware run, including slaves skipped after a master
     * failure; compared with totalCount in addCompleted.
     */
    private int completedCount = 0;
    private int totalCount = 0;
    /**
     * Flat list of masters and slaves for the current run; slaves are matched to their master by a
     * router equal to the master uuid.
     */
    List<DeviceInfoParam> firmwareList = null;
    /**
     * Main-looper handler, so the delayed master log save is posted on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True until the first sendFeedback clears the debug log, so that clearing happens once per
     * instance.
     */
    boolean logStarted = true;

    /**
     * Receives the final result of downloadFirmwareLogs; replaced on each call.
     */
    uploadOperationCallback callback;

    public interface uploadOperationCallback {
        void onSuccess(HttpResult result);

        void onError(Exception e);
    }

    private FeedbackSender() {
    }

    /**
     * Builds the header map for StatisticManager.beginUpload and records the result in shared
     * state instead of calling a listener. The timer captured here must be the one monitorUpload
     * just created, which is why sendFeedback calls monitorUpload first. A result that arrives
     * after a newer upload has replaced the timer fails the owner check and is ignored.
     */
    private void uploadLog(final LogInfoItem logInfoItem) {
        Map<String, String> heaps = new HashMap<>();
        heaps.put("osType", "android");
        heaps.put("logType", logInfoItem.issueType);
        DeviceItem activeDevice = WAApplication.instance.activeDevice;
        // Falls back to the literal unknow when no device is active.
        heaps.put("uuid", activeDevice == null ? "unknow" : activeDevice.devStatus.uuid);
        heaps.put("project", logInfoItem.appName);
        heaps.put("formatVersion", "1");
        // JSON email body from LogUtils2, carrying device, app and user details.
        heaps.put("EMAIL_MSG", LogUtils2.buildEmailBody(logInfoItem));
        heaps.put("FILE_PATH", logInfoItem.filePath);
        final Timer owner = timer;
        StatisticManager.getInstance().beginUpload(heaps, new OnUpLoadLogListener() {
            @Override
            public void onInfo(String s) {
                StatisticsLog.i(s);
            }

            @Override
            public void onFaile(Exception e) {
                StatisticsLog.i("e" + e);
                // Locked on the instance so that the owner check and the status write cannot
                // interleave with the reset in monitorUpload.
                synchronized (FeedbackSender.this) {
                    if (owner != timer)
                        return;
                    // monitorUpload sets the result to null before each upload, so it is recreated
                    // here.
                    if (feedbackResult == null)
                        feedbackResult = new HttpResult();
                    // With a null exception the message stays null, but the status is still set to
                    // failure.
                    if (e != null) {
                        DebugLog.logTagged("FEEDBACK", "beginUpload onFaile: " + e.getMessage());
                        feedbackResult.message = e.getMessage();
                    }
                    uploadStatus = 1;
                }
            }

            @Override
            public void onSuccess(Map<String, Object> heaps) {
                // The uploaded file is deleted before the owner check, so it is removed even when
                // the result is ignored.
                FileUtils.deleteFile(logInfoItem.filePath);
                StatisticsLog.i("beginUpload success");
                DebugLog.logTagged("FEEDBACK", "beginUpload success");
                synchronized (FeedbackSender.this) {
                    if (owner != timer)
                        return;
                    if (feedbackResult == null)
                        feedbackResult = new HttpResult();
                    // The confirmation id from the response map becomes the message handed to the
                    // listener.
                    feedbackResult.message = (String) heaps.get("confirmationID");
                    uploadStatus = 0;
                }
            }
        });
    }

    /**
     * 下载设备log通知
     */
    FirmwareSysLog.SysLogCallback syslogCallback = new FirmwareSysLog.SysLogCallback() {
        // Receives the master syslog fetch result, wrapped by withSlaves in downloadFirmwareLogs.
        @Override
        public void onError(Throwable throwable) {
            DebugLog.logTagged("FEEDBACK", "getsyslog Failed: " + throwable.getMessage());
            // A failed master fetch counts as one finished device; withSlaves has already counted
            // its slaves. The error reaches the callback only when this was the last one.
            if (!addCompleted(1)) {
                return;
            }
            if (callback != null) {
                callback.onError(new Exception(throwable));
            }
        }

        @Override
        public void onSuccess(DeviceInfoParam paramDev) {
            DebugLog.logTagged("FEEDBACK", "getsyslog Success.");
            // A fetched master log is saved after a delay; the master is counted only when that
            // save reports back to firmwareCallback.
            scheduleFirmwareUpload(paramDev);
        }
    };

    /**
     * 下载设备log通知
     */
    FirmwareSysLog.SysLogCallback firmwareCallback = new FirmwareSysLog.SysLogCallback() {
        // Receives the master log save result, wrapped by withSlaves. On failure the master counts
        // as one finished device, and the wrapper has already counted its slaves.
        @Override
        public void onError(Throwable throwable) {
            DebugLog.logTagged("FEEDBACK", "download firmware log failed: " + throwable.getMessage());
            if (!addCompleted(1)) {
                return;
            }
            if (callback != null) {
                callback.onError(new Exception(throwable));
            }
        }

        @Override
        public void onSuccess(DeviceInfoParam paramDev) {
            DebugLog.logTagged("FEEDBACK", "download " + paramDev.getMasterName() + " log success.");
            boolean finished = addCompleted(1);

            // Not finished means other devices remain, so this master's slaves are downloaded
            // next. When it is the last device, for example a single master with no slaves and
            // totalCount 1, success is reported at once.
            if (!finished) {
                startSlaveLogDownload(paramDev);
            } else {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        }
    };

    /**
     * Waits 6000 ms on the main looper, then saves the master log asynchronously. The file name is
     * master-, the master name and a yyyyMMdd_HHmmss timestamp with every space removed, so a
     * master named Living Room gives master-LivingRoom-<timestamp>.log.
     */
    private void scheduleFirmwareUpload(final DeviceInfoParam paramDev) {
        // 延迟 6 秒后执行 saveSysLog
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String time1 = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                FirmwareSysLog.saveSysLogAsync(("master-" + paramDev.getMasterName() + "-" + time1 + ".log").replace(" ", ""), paramDev, withSlaves(paramDev, firmwareCallback));
            }
        }, 6000);
    }

    /**
     * Lazily creates the single shared instance under a class lock.
     */
    public static FeedbackSender getInstance() {
        synchronized (FeedbackSender.class) {
            if (instance == null) {
                instance = new FeedbackSender();
            }
        }
        return instance;
    }

    /**
     * Returns the entries of firmwareList that are not masters and whose router equals the
     * master's uuid, in list order. Returns null when firmwareList is null or empty, and an empty
     * list when the master has no slaves.
     */
    private List<DeviceInfoParam> getSlaveDevices(DeviceInfoParam masterDevice) {
        if (firmwareList == null || firmwareList.size() <= 0) {
            return null;
        }

        List<DeviceInfoParam> slaveDevices = new ArrayList<>();
        int len = firmwareList.size();
        for (int i = 0; i < len; i++) {
            DeviceInfoParam device = firmwareList.get(i);
            if (!device.isbMasterDev() && device.getRouter().equals(masterDevice.getUuid())) {
                slaveDevices.add(device);
            }
        }
        return slaveDevices;
    }

    /**
     * Adds count finished devices and returns true only on the call that moves completedCount from
     * below totalCount to totalCount or above, so the final callback fires once. With totalCount 3
     * and completedCount 2, adding 1 gives 3 and returns true; a later add gives 4, but the
     * earlier 3 is not below 3, so it returns false. Synchronized because it is called from the
     * main thread, worker threads and fetch callbacks.
     */
    private synchronized boolean addCompleted(int count) {
        completedCount += count;
        return completedCount >= totalCount && completedCount - count < totalCount;
    }

    /**
     * Wraps a callback so that a failure for master first counts all its slaves as finished, since
     * they will not be downloaded, and then runs target. Example: one master with two slaves gives
     * totalCount 3; a master failure adds 2, then the target's onError adds 1, reaching 3 and
     * reporting the error.
     */
    private FirmwareSysLog.SysLogCallback withSlaves(final DeviceInfoParam master, final FirmwareSysLog.SysLogCallback target) {
        return new FirmwareSysLog.SysLogCallback() {
            @Override
            public void onError(Throwable throwable) {
                List<DeviceInfoParam> slaves = getSlaveDevices(master);
                if (slaves != null)
                    addCompleted(slaves.size());
                target.onError(throwable);
            }

            @Override
            public void onSuccess(DeviceInfoParam paramDev) {
                target.onSuccess(paramDev);
            }
        };
    }

    // 启动从设备日志下载任务
    private void startSlaveLogDownload(DeviceInfoParam masterDevice) {
        // Slaves run on a new thread because downloadSlaveLogs sleeps between devices and saves
        // synchronously.
        List<DeviceInfoParam> slaveDevices = getSlaveDevices(masterDevice);
        if (slaveDevices != null && slaveDevices.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logTagged("FEEDBACK", "download " + masterDevice.getMasterName() + " slave device log start++++");
                    downloadSlaveLogs(slaveDevices);
                    DebugLog.logTagged("FEEDBACK", "download " + masterDevice.getMasterName() + " slave device log end----");
                }
            }).start();
        }
    }

    private void upload(final LogInfoItem logInfoItem) {
        uploadLog(logInfoItem);
    }

    /**
     * Processes slaves one at a time: fetch, wait 6000 ms, then save to a file named slave-,
     * master name, slave name and timestamp with spaces removed. Each slave is counted once
     * saveSysLog returns, and the count that reaches totalCount sends success.
     */
    private void downloadSlaveLogs(List<DeviceInfoParam> slaveDevices) {
        if (slaveDevices == null || slaveDevices.size() <= 0)
            return;
        int len = slaveDevices.size();
        for (int i = 0; i < len; i++) {
            DeviceInfoParam slaveDevice = slaveDevices.get(i);
            FirmwareSysLog.fetchSlaveSysLog(slaveDevice);
            try {
                // On an interrupt the trace is printed and the slave log is saved without the full
                // wait.
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String time1 = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
            FirmwareSysLog.saveSysLog(("slave-" + slaveDevice.getMasterName() + "-" + slaveDevice.getSlaveName() + "-" + time1 + ".log").replace(" ", ""), slaveDevice);
            DebugLog.logTagged("FEEDBACK", "download slave device " + slaveDevice.getSlaveName() + " log success.");
            if (addCompleted(1)) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        }
    }

    /**
     * Cancels any earlier timer and resets status and result under the instance lock, then polls
     * every 1000 ms, starting after 1000 ms. Each tick reports success or failure and cancels the
     * timer as soon as uploadStatus leaves -1. Past timeoutMs it also cleans the log files and
     * reports by status, giving a Timeout error when the upload is still pending.
     */
    private void monitorUpload(final uploadOperationCallback listener) {
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            uploadStatus = -1;
            feedbackResult = null;
        }

        final long startTime = System.currentTimeMillis();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - startTime > timeoutMs) {
                    LogFileCleaner.clean();
                    if (timer != null) timer.cancel();
                    if (uploadStatus == 0) {
                        DebugLog.logTagged("FEEDBACK", "send feedback success");
                        if (listener != null) {
                            listener.onSuccess(feedbackResult);
                        }
                    } else if (uploadStatus == 1) {
                        DebugLog.logTagged("FEEDBACK", "send feedback failed");
                        if (listener != null) {
                            listener.onError(new Exception(feedbackResult.message));
                        }
                    } else {
                        DebugLog.logTagged("FEEDBACK", "send feedback timeout");
                        if (listener != null) {
                            listener.onError(new Exception("Timeout"));
                        }
                    }
                    return;
                }
                // Within the limit, a pending status of -1 does nothing and the timer ticks again.
                if (uploadStatus == 0) {
                    DebugLog.logTagged("FEEDBACK", "send feedback success");
                    if (timer != null) timer.cancel();
                    if (listener != null) {
                        listener.onSuccess(feedbackResult);
                    }
                } else if (uploadStatus == 1) {
                    DebugLog.logTagged("FEEDBACK", "send feedback failed");
                    if (timer != null) timer.cancel();
                    if (listener != null) {
                        listener.onError(new Exception(feedbackResult.message));
                    }
                }
            }
        }, 1000, 1000);
    }

    /**
     * 下载master设备和对应的slave设备Log
     */
    public void downloadFirmwareLogs(List<DeviceInfoParam> list, uploadOperationCallback listener) {
        // The listener and list are stored before the empty check, so an empty or null list still
        // reports its error through callback.
        this.callback = listener;
        firmwareList = list;

        if (firmwareList == null || firmwareList.size() <= 0) {
            DebugLog.logTagged("FEEDBACK", "firmware size is 0");
            if (callback != null) {
                callback.onError(new Exception("firmware size is null"));
            }
            return;
        }
        // totalCount includes slaves, so the callback fires only after every listed master and
        // slave has been counted; both counts are reset so that a new run starts from zero.
        totalCount = firmwareList.size();
        completedCount = 0;
        DebugLog.logTagged("FEEDBACK", "start download " + totalCount + " firmware log.");
        int len = totalCount;
        for (int i = 0; i < len; i++) {
            DeviceInfoParam deviceInfo = firmwareList.get(i);
            // Only masters are fetched here; slaves are reached from their master's save callback
            // through getSlaveDevices.
            if (deviceInfo.isbMasterDev()) {
                FirmwareSysLog.fetchMasterSysLog(deviceInfo, withSlaves(deviceInfo, syslogCallback));
            }
        }
    }

    /*
     * 发送反馈
     */
    public void sendFeedback(final LogInfoItem logInfoItem, final uploadOperationCallback listener) {
        // Runs on a new thread and returns at once; the outcome reaches listener from the timer
        // thread. The 100 ms pause comes before monitorUpload, which must run before upload so
        // that uploadLog captures the new timer. Any exception during these steps cleans the log
        // files.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the first call on this instance clears the debug log.
                if (logStarted) {
                    logStarted = false;
                    DebugLog.clearLog();
                }
                try {
                    Thread.sleep(100);
                    monitorUpload(listener);
                    upload(logInfoItem);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogFileCleaner.clean();
                }
            }
        });
        thread.start();
    }
}
