package com.lp.ble.manager;

import java.util.List;

public interface ApListListener {
    void onSuccess(List<ApItem> apList);

    void onFailure(Exception exception);
}
