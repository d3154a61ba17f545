/*
 * Drives a device firmware and MCU upgrade over HTTP and reports its progress to an
 * UpgradeListener. startUpdate sends the start request and, whether or not it succeeds, begins a
 * loop in which pollStatus fetches the device status, parses it into an OtaStatus and passes it to
 * processStatus. handleStatus then updates the stall timer and remaining-time estimate and decides
 * between failure and verification, and updateProgress turns elapsed time into stage percentages
 * for the listener. Each poll posts the next one retryDelay ms later on the main-looper handler,
 * until finished is set by a failure code or by verifyUpgrade, which compares fresh device
 * versions with the targets captured in the constructor.
 */
package com.app.ota.upgrade;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemStatus;
import com.app.api.ConnectionInfo;
import com.app.api.DeviceStatusService;
import com.app.api.UrlBuilder;
import com.app.ota.status.OtaStatus;
import com.app.ota.status.TimeoutConfig;
import com.zentalia.network.HttpClient2;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.network.SimpleResponseCallback;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.action.upgrade.DeviceItemConverter;
import com.galsaza.service.MasterDeviceRegistry;

import java.io.UnsupportedEncodingException;

public class FirmwareUpgrader {
    private long defaultTimeout;
    private long downloadTimeout = 0L;
    /**
     * Set once a code-1 reading has been processed; until then a code-8 reading does not trigger
     * verification.
     */
    private boolean downloadStarted = false;
    private DeviceItem device;
    /**
     * Set by notifyFailure or verifyUpgrade; each posted poll checks it and stops rescheduling
     * once it is true.
     */
    private boolean finished = false;
    private Handler handler;
    private UpgradeListener listener;
    /**
     * Previous distinct reading, starting as code 8 with progress 0; failed polls replay it.
     */
    private OtaStatus lastStatus = new OtaStatus(8, 0);
    /**
     * Start of the current stall window, reset when the code or the download progress changes;
     * handleStatus compares its age with stallTimeout and updateProgress derives stage percentages
     * from it.
     */
    private long lastProgressTime;
    /**
     * Reset when the start request completes; the code-1 estimate extrapolates from the time since
     * then.
     */
    private long startTime = System.currentTimeMillis();
    private String targetFirmwareVersion = "";
    private String targetMcuVersion = "";
    private long rebootTimeout = 0L;
    /**
     * Longest tolerated time without change before handleStatus forces verification; handleStatus
     * sets it per stage, and it stays at Integer.MAX_VALUE only when the device has no status.
     */
    private long stallTimeout;
    /**
     * Milliseconds between one poll's reply or failure and the next poll.
     */
    private int retryDelay;
    private String pendingVersion = "";

    public FirmwareUpgrader(DeviceItem deviceItem, TimeoutConfig config) {
        this.stallTimeout = 2147483647L;
        this.lastProgressTime = System.currentTimeMillis();
        this.retryDelay = 5000;
        this.defaultTimeout = 120000L;
        this.device = deviceItem;
        this.listener = this.listener;
        this.handler = new Handler(Looper.getMainLooper());
        // Without a device status, no target versions are read and the download and reboot
        // timeouts stay 0.
        if (deviceItem.getDevStatus() == null) {
            return;
        }
        String deviceVersion = config.firmwareId;
        String tempversion = deviceItem.getDevStatus().getNewVer();
        // An empty or "0" new-version value means there is no firmware target, and verifyUpgrade
        // then skips the firmware check.
        this.targetFirmwareVersion = !TextUtils.isEmpty(tempversion) && !"0".equals(tempversion) ? tempversion : "";
        String tempmcuversion = deviceItem.getDevStatus().getMcu_ver_new();
        this.targetMcuVersion = !TextUtils.isEmpty(tempmcuversion) && !"0".equals(tempmcuversion) ? tempmcuversion : "";
        long downloadTimeout = 0L;
        long rebootTimeout = 0L;
        // Budgets add up per component: with both targets, downloadTimeout = totalTimeout +
        // connectTimeout and rebootTimeout = passwordTimeout + retryTimeout; with neither, both
        // fall back to defaultTimeout (120000 ms).
        if (!TextUtils.isEmpty(this.targetFirmwareVersion)) {
            downloadTimeout += config.totalTimeout;
            rebootTimeout += config.passwordTimeout;
        }
        if (!TextUtils.isEmpty(this.targetMcuVersion)) {
            downloadTimeout += config.connectTimeout;
            rebootTimeout += config.retryTimeout;
        }
        if (downloadTimeout > 0L) {
            this.downloadTimeout = downloadTimeout;
        } else {
            this.downloadTimeout = this.defaultTimeout;
        }
        if (rebootTimeout > 0L) {
            this.rebootTimeout = rebootTimeout;
        } else {
            this.rebootTimeout = this.defaultTimeout;
        }
        this.stallTimeout = this.defaultTimeout;
    }

    /**
     * Marks the upgrade finished so polling stops, then reports the failing status.
     */
    private void notifyFailure(OtaStatus status) {
        this.finished = true;
        if (this.listener != null) {
            this.listener.onUpgradeFailed(status);
        }
    }

    /**
     * Ends polling first, then decides the outcome. The device must still be in the registry under
     * its MAC, the reading must be code 8, and a fresh status request must show the target
     * firmware and MCU versions; an empty target is not checked. On success it sets all three
     * percentages to 100 and remainTime to 0, then calls onStatusChanged and onDeviceUpdated;
     * every other outcome calls onUpgradeFailed with the same status. With no device, status or
     * MAC it returns without telling the listener.
     */
    private void verifyUpgrade(OtaStatus status) {
        this.finished = true;
        if (this.device == null || this.device.getDevStatus() == null || TextUtils.isEmpty(this.device.getDevStatus().getMac())) {
            return;
        }
        final DeviceItem item = DeviceItemConverter.convert(MasterDeviceRegistry.getInstance().getDeviceByMac(this.device.getDevStatus().getMac()));
        if (item == null) {
            DebugLog.logTagged("UPGRADE",  "otaFailed 000");
            if (this.listener != null) {
                this.listener.onUpgradeFailed(status);
            }
            return;
        }
        // The stall check reaches this point with any code, so a download stuck at code 1 ends
        // here as a failure.
        if (status.getStatus()!= 8) {
            DebugLog.logTagged("UPGRADE",  "otaFailed 1111");
            if (this.listener != null) {
                this.listener.onUpgradeFailed(status);
            }
            return;
        }
        DeviceStatusService.getInstance().requestStatus(item, new DeviceStatusService.StatusCallback() {
            @Override
            public void onFailure(Throwable error) {
                DebugLog.logTagged("UPGRADE",  "getStatusEx onFailed:" + error.getLocalizedMessage());
                if (FirmwareUpgrader.this.listener != null) {
                    FirmwareUpgrader.this.listener.onUpgradeFailed(status);
                }
            }

            @Override
            public void onSuccess(DeviceItemStatus status1) {
                if (status1 == null) {
                    DebugLog.logTagged("UPGRADE",  "otaFailed 2222");
                    if (FirmwareUpgrader.this.listener != null) {
                        FirmwareUpgrader.this.listener.onUpgradeFailed(status);
                    }
                    return;
                }
                // The registry-derived item carries the fresh status into onDeviceUpdated.
                item.setDevStatus(status1);
                DebugLog.logTagged("UPGRADE",  "firmwareUpdateFinish targetFWVersion: " + FirmwareUpgrader.this.targetFirmwareVersion + " fimrware: " + status1.getFirmware() + "  targetMCUVersion: " + FirmwareUpgrader.this.targetMcuVersion + "  mcu_ver: " + status1.getMcu_ver());
                if (!TextUtils.isEmpty(FirmwareUpgrader.this.targetFirmwareVersion) && !FirmwareUpgrader.this.targetFirmwareVersion.equals(status1.getFirmware())) {
                    DebugLog.logTagged("UPGRADE",  "otaFailed FWVersion 不匹配");
                    if (FirmwareUpgrader.this.listener != null) {
                        FirmwareUpgrader.this.listener.onUpgradeFailed(status);
                    }
                    return;
                }
                if (!TextUtils.isEmpty(FirmwareUpgrader.this.targetMcuVersion) && !FirmwareUpgrader.this.targetMcuVersion.equals(status1.getMcu_ver())) {
                    DebugLog.logTagged("UPGRADE",  "otaFailed MCUVersion 不匹配");
                    if (FirmwareUpgrader.this.listener != null) {
                        FirmwareUpgrader.this.listener.onUpgradeFailed(status);
                    }
                    return;
                }
                status.setDownloadPercent(100);
                status.setUpdatePercent(100);
                status.setRebootPercent(100);
                status.setRemainTime(0L);
                if (FirmwareUpgrader.this.listener != null) {
                    FirmwareUpgrader.this.listener.onStatusChanged(status);
                    FirmwareUpgrader.this.listener.onDeviceUpdated(item);
                }
            }
        });
    }

    private void handleStatus(OtaStatus status) {
        if (status == null) {
            return;
        }
        // The stall check runs before the per-code branch and does not return, so the branch below
        // still updates timing for the same reading.
        if (System.currentTimeMillis() - this.lastProgressTime > this.stallTimeout) {
            this.verifyUpgrade(status);
        }
        if (status.getStatus() == 0) {
            // status 0 needs no timing update
        } else if (status.getStatus() == 1) {
            this.stallTimeout = this.defaultTimeout;
            // Only a change in progress counts as activity; an unchanged percentage across polls
            // lets the stall timer keep running.
            if (status.getProgress() != this.lastStatus.getProgress()) {
                this.lastProgressTime = System.currentTimeMillis();
            }
            if (status.getProgress() > 0) {
                long time = System.currentTimeMillis() - this.startTime;
                // Extrapolates the full download time from the fraction done. At 25% after 30000
                // ms it gives 120000 ms; with downloadTimeout 300000 and rebootTimeout 60000 the
                // total is 480000 and the remaining time is 450000 ms.
                float needDownloadTime = 100.0f / (float)status.getProgress() * (float)time;
                long totalTime = (long)((float)this.downloadTimeout + needDownloadTime + (float)this.rebootTimeout);
                long Remaintime = totalTime - time;
                DebugLog.logTagged("UPGRADE",  "past" + time + "  has downloaded" + status.getProgress() + "  download time" + needDownloadTime + "  total time" + totalTime + "   remain time" + Remaintime);
                status.setRemainTime(Remaintime);
            }
        } else if (status.getStatus() == 3) {
            // The stall window widens to both budgets, and the remaining time counts down from
            // their sum since lastProgressTime: 300000 + 60000 with 60000 ms elapsed leaves 300000
            // ms.
            this.stallTimeout = this.downloadTimeout + this.rebootTimeout;
            long time = System.currentTimeMillis() - this.lastProgressTime;
            long totalTime = this.downloadTimeout + this.rebootTimeout;
            long Remaintime = totalTime - time;
            status.setRemainTime(Remaintime);
            DebugLog.logTagged("UPGRADE",  "past" + time + "  total time" + totalTime + "   remain time" + Remaintime);
        } else if (status.getStatus() == 6) {
            this.stallTimeout = this.rebootTimeout;
            // On the first code-6 poll lastStatus still holds the previous reading, so a switch
            // from 3 restarts the clock here, before updateProgress measures rebootPercent from
            // it.
            if (this.lastStatus.getStatus() == 3) {
                this.lastProgressTime = System.currentTimeMillis();
            }
            long time = System.currentTimeMillis() - this.lastProgressTime;
            long totalTime = this.rebootTimeout;
            DebugLog.logTagged("UPGRADE",  "past" + time + "  total time" + totalTime + "   remain time" + (totalTime - time));
            status.setRemainTime(totalTime - time);
        } else if (status.getStatus() == 2 || status.getStatus() == 5) {
            DebugLog.logTagged("UPGRADE",  "otaFailed MV_UP_STATUS_DOWNLOAD_FAILED | MV_UP_STATUS_WRITE_FAILED");
            this.notifyFailure(status);
        } else if (status.getStatus() == 8) {
            // A code-8 reading counts only after download progress has been seen and only while
            // the device is listed in the registry; otherwise polling just continues.
            if (!this.downloadStarted) {
                return;
            }
            if (DeviceItemConverter.convert(MasterDeviceRegistry.getInstance().getDeviceByMac(this.device.getDevStatus().getMac())) == null) {
                DebugLog.logTagged("UPGRADE",  "getDeviceItemByMac device = null");
                return;
            }
            this.verifyUpgrade(status);
        }
    }

    private void pollStatus() {
        DeviceItem dev;
        DeviceItem dev2 = this.device;
        // Uses the registry's current entry for this MAC when there is one, so its IP and security
        // settings replace those captured at construction; the original device must have a status
        // for the MAC lookup.
        if ((dev = DeviceItemConverter.convert(MasterDeviceRegistry.getInstance().getDeviceByMac(this.device.getDevStatus().getMac()))) != null) {
            dev2 = dev;
        }
        ConnectionInfo connectionInfo = new ConnectionInfo.HttpRequestBuilder().setIp(dev2.getDevStatus().getIP()).setSecurity(dev2.getDevStatus().getSecurity()).build();
        String url = UrlBuilder.buildStatusUrl(connectionInfo);
        HttpClient2.getClient(connectionInfo).sendRequest(url, new SimpleResponseCallback() {
            @Override
            public void onFailure(Exception exception) {
                DebugLog.logTagged("UPGRADE",  "getMvRomDownloadV2Status onFailure " + exception.getLocalizedMessage());
                // While the device cannot be reached, the previous reading is replayed so stall
                // detection and time-based percentages keep advancing.
                FirmwareUpgrader.this.processStatus(FirmwareUpgrader.this.lastStatus);
                FirmwareUpgrader.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!FirmwareUpgrader.this.finished) {
                            FirmwareUpgrader.this.pollStatus();
                        }
                    }
                }, FirmwareUpgrader.this.retryDelay);
            }

            @Override
            public void onSuccess(OkHttpResponseItem responseItem) {
                String resultStr;
                if (responseItem == null) {
                    this.onFailure(new Exception("getMvRomDownloadStatus response null"));
                    return;
                }
                String result = "";
                try {
                    // An undecodable or non-JSON body makes parse return null, which processStatus
                    // ignores; the next poll is still scheduled.
                    resultStr = new String(responseItem.bytes, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    resultStr = result;
                }
                DebugLog.logTagged("UPGRADE",  "getMvRomDownloadV2Status onSuccess " + resultStr);
                OtaStatus status = OtaStatus.parse(resultStr);
                FirmwareUpgrader.this.processStatus(status);
                // The next poll is posted whatever the reading was, and it runs only if finished
                // is still false by then.
                FirmwareUpgrader.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!FirmwareUpgrader.this.finished) {
                            FirmwareUpgrader.this.pollStatus();
                        }
                    }
                }, FirmwareUpgrader.this.retryDelay);
                // lastStatus and the stall clock change only when the status code changes, or the
                // progress changes while downloading, and only after this poll has been processed.
                if (status == null || (status.getStatus() == FirmwareUpgrader.this.lastStatus.getStatus() && (status.getStatus() != 1 || status.getProgress() == FirmwareUpgrader.this.lastStatus.getProgress()))) {
                    return;
                }
                FirmwareUpgrader.this.lastStatus = status;
                FirmwareUpgrader.this.lastProgressTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * Order matters: handleStatus may first reset lastProgressTime and stallTimeout, so
     * updateProgress measures against the new stage's window. On entering code 6, for example, the
     * reboot percentage starts near 0.
     */
    private void processStatus(OtaStatus status) {
        if (status == null) {
            return;
        }
        this.handleStatus(status);
        this.updateProgress(status);
    }

    private void updateProgress(OtaStatus status) {
        if (status == null) {
            return;
        }
        // Share of the stall window used so far, capped at 100: 30000 ms into a 120000 ms window
        // gives 25.
        int percentage = (int)(((float)(System.currentTimeMillis() - this.lastProgressTime) + 0.0f) / (float)this.stallTimeout * 100.0f);
        if (percentage > 100) {
            percentage = 100;
        }
        // Only codes 0, 1, 3 and 6 are forwarded here; handleStatus reports any other code it acts
        // on.
        if (status.getStatus() == 0) {
            if (this.listener != null) {
                this.listener.onStatusChanged(status);
            }
        } else if (status.getStatus() == 1) {
            this.downloadStarted = true;
            status.setUpdatePercent(0);
            status.setRebootPercent(0);
            status.setDownloadPercent(status.getProgress());
            // Progress lower than the previous poll's is not forwarded, e.g. 40 after 45.
            if (this.lastStatus != null && status.getProgress() >= this.lastStatus.getProgress() && this.listener != null) {
                this.listener.onStatusChanged(status);
            }
        } else if (status.getStatus() == 3) {
            status.setDownloadPercent(100);
            status.setUpdatePercent(percentage);
            status.setRebootPercent(0);
            if (this.listener != null) {
                this.listener.onStatusChanged(status);
            }
        } else if (status.getStatus() == 6) {
            status.setDownloadPercent(100);
            status.setUpdatePercent(100);
            status.setRebootPercent(percentage);
            if (this.listener != null) {
                this.listener.onStatusChanged(status);
            }
        }
    }

    /**
     * Stores the listener and sends the start request; success and failure alike reset both clocks
     * and start polling, so the poll results decide the outcome. The reply body is only logged.
     * With no device it returns without storing the listener.
     */
    public void startUpdate(UpgradeListener listener) {
        if (this.device == null) {
            return;
        }
        this.listener = listener;
        DebugLog.logTagged("UPGRADE",  "firmwareStartUpdate targetFWVersion: " + this.targetFirmwareVersion + "  targetMCUVersion: " + this.targetMcuVersion);
        ConnectionInfo connectionInfo = new ConnectionInfo.HttpRequestBuilder().setIp(this.device.getDevStatus().getIP()).setSecurity(this.device.getDevStatus().getSecurity()).build();
        String url = UrlBuilder.buildUpdateUrl(connectionInfo);
        HttpClient2.getClient(connectionInfo).sendRequest(url, new SimpleResponseCallback() {

            @Override
            public void onFailure(Exception exception) {
                DebugLog.logTagged("UPGRADE",  "getMvRemoteUpdateStart onFailure " + exception.getLocalizedMessage());
                FirmwareUpgrader.this.lastProgressTime = System.currentTimeMillis();
                FirmwareUpgrader.this.startTime = System.currentTimeMillis();
                FirmwareUpgrader.this.pollStatus();
            }

            @Override
            public void onSuccess(OkHttpResponseItem responseItem) {
                String resultStr;
                if (responseItem == null) {
                    this.onFailure(new Exception("getMvRemoteUpdateStart response null"));
                    return;
                }
                String result = "";
                try {
                    resultStr = new String(responseItem.bytes, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    resultStr = result;
                }
                DebugLog.logTagged("UPGRADE",  "getMvRemoteUpdateStart onSuccess " + resultStr);
                FirmwareUpgrader.this.lastProgressTime = System.currentTimeMillis();
                FirmwareUpgrader.this.startTime = System.currentTimeMillis();
                FirmwareUpgrader.this.pollStatus();
            }
        });
    }

}
