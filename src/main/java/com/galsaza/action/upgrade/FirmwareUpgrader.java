package com.galsaza.action.upgrade;

import com.app.ota.status.OtaStatus;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.TimeoutConfigFactory;

/**
 * Runs a firmware upgrade from the setup pages through {@link com.app.ota.upgrade.FirmwareUpgrader}
 * and reports it as {@link UpgradeStatus} steps.
 */
public class FirmwareUpgrader {

    /**
     * Tells onStart at once, then each step with the progress of that step (download, write or
     * reboot percent), and at the end state 100 (upgraded) or 102 (failed).
     */
    public static void startUpgrade(DeviceItem item, final UpgradeListener listener) {
        com.app.ota.upgrade.FirmwareUpgrader upgrader = new com.app.ota.upgrade.FirmwareUpgrader(
                DeviceItemConverter.convert(item), TimeoutConfigFactory.createTimeouts(item));
        listener.onStart();
        upgrader.startUpdate(new com.app.ota.upgrade.UpgradeListener() {
            @Override
            public void onStatusChanged(OtaStatus status) {
                int progress = status.getDownloadPercent();
                if (status.getStatus() == 3) {
                    progress = status.getUpdatePercent();
                } else if (status.getStatus() == 6) {
                    progress = status.getRebootPercent();
                }
                listener.onStatus(new UpgradeStatus(status.getStatus(), progress), date(status));
            }

            @Override
            public void onDeviceUpdated(com.android.wiimu.model.DeviceItem device) {
                listener.onStatus(new UpgradeStatus(100, 100), "");
            }

            @Override
            public void onUpgradeFailed(OtaStatus status) {
                listener.onStatus(new UpgradeStatus(102, status.getProgress()), date(status));
            }
        });
    }

    private static String date(OtaStatus status) {
        return status.remainTime < 0 ? "" : String.valueOf(status.remainTime);
    }
}
