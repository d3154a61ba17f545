/*
 * Builds a TimeoutConfig for a device, choosing one of two fixed sets of six values by whether its
 * project name contains "Uxbridge".
 */
package com.galsaza.utils;

import com.app.ota.status.TimeoutConfig;
import com.galsaza.model.DeviceItem;

public class TimeoutConfigFactory {
    public static TimeoutConfig createTimeouts(DeviceItem deviceItem) {
        TimeoutConfig timeouts = new TimeoutConfig();
        // The match is case-sensitive and project must be non-null; the Uxbridge set is longer in
        // every field, e.g. scanTimeout 66000 against 12000.
        if (deviceItem.project.contains("Uxbridge")) {
            timeouts.totalTimeout = 123000L;
            timeouts.scanTimeout = 66000L;
            timeouts.passwordTimeout = 120000L;
            timeouts.connectTimeout = 120000L;
            timeouts.pollInterval = 66000L;
            timeouts.retryTimeout = 120000L;
        } else {
            timeouts.totalTimeout = 120000L;
            timeouts.scanTimeout = 12000L;
            timeouts.passwordTimeout = 109000L;
            timeouts.connectTimeout = 16000L;
            timeouts.pollInterval = 35000L;
            timeouts.retryTimeout = 49000L;
        }
        return timeouts;
    }
}
