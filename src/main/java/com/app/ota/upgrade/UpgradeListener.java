package com.app.ota.upgrade;

import com.android.wiimu.model.DeviceItem;
import com.app.ota.status.OtaStatus;

/**
 * Told on the main thread how an upgrade run by {@link FirmwareUpgrader} goes.
 */
public interface UpgradeListener {
    /** A new step or progress (status 0, 1, 3, 6, or 8 with every percent at 100 at the end). */
    void onStatusChanged(OtaStatus status);

    /** The speaker came back with the target versions; device holds its new status. */
    void onDeviceUpdated(DeviceItem device);

    /** The upgrade failed or the versions did not match. */
    void onUpgradeFailed(OtaStatus status);
}
