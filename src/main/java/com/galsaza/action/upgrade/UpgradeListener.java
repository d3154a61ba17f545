package com.galsaza.action.upgrade;

/**
 * Told on the main thread how a firmware upgrade started by {@link FirmwareUpgrader} goes.
 */
public interface UpgradeListener {
    void onStart();

    /**
     * @param date the remaining time in ms as text, "" when not known
     */
    void onStatus(UpgradeStatus status, String date);
}
