package com.zentalia.statisticslibrary.model;

import java.util.Map;

/**
 * Progress and result of a log upload; onSuccess gets the confirmationID and the downloadUrl.
 */
public interface OnUpLoadLogListener {
    void onInfo(String info);

    void onFaile(Exception e);

    void onSuccess(Map<String, Object> heaps);
}
