package com.zentalia.statisticslibrary.model;

import com.zentalia.statisticslibrary.bean.EventBackData;

/**
 * Result of sending one event; onExpire gets the event back when the credentials ran out.
 */
public interface OnUpEventListener {
    void onSuccess(EventBackData backData);

    void onError(String errorMsg);

    void onExpire(String errorMsg);
}
