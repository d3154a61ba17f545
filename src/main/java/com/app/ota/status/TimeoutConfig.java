package com.app.ota.status;

/**
 * Time limits of a firmware upgrade in ms, made per model by TimeoutConfigFactory and read by
 * FirmwareUpgrader: the firmware's download (totalTimeout), write (scanTimeout) and reboot
 * (passwordTimeout), then the MCU's download (connectTimeout), write (pollInterval) and reboot
 * (retryTimeout).
 */
public class TimeoutConfig {
    /** The firmware being installed; "" when not known. */
    public String firmwareId = "";
    public long totalTimeout;
    public long scanTimeout;
    public long passwordTimeout;
    public long connectTimeout;
    public long pollInterval;
    public long retryTimeout;
}
