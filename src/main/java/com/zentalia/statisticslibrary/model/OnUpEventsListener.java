package com.zentalia.statisticslibrary.model;

import com.zentalia.statisticslibrary.bean.EventBackData;

import java.util.List;

/**
 * Result of sending a batch of events; onExpire gets the batch back when the credentials ran out.
 */
public interface OnUpEventsListener {
    void onSuccess(EventBackData backData);

    void onError(String errorMsg);

    void onExpire(List<String> contents);
}
