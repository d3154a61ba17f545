package com.zentalia.statisticslibrary.model;

import com.zentalia.statisticslibrary.bean.DeviceBackData;

/**
 * Result of the install registration.
 */
public interface OnUpDeviceListener {
    void onSuccess(DeviceBackData deviceBack);

    void onError(String errorMsg);
}
