package com.zentalia.statisticslibrary.utils;

import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.bean.BLEConnectModel;
import com.zentalia.statisticslibrary.bean.MessageStatistic;

import java.util.Observable;
import java.util.Observer;

/**
 * While a BLE setup runs, records the app going to the background or foreground as a step of it.
 */
public class BLEObserver implements Observer {
    @Override
    public void update(Observable o, Object arg) {
        if (!(arg instanceof MessageStatistic)) {
            return;
        }
        MessageStatistic messageStatistic = (MessageStatistic) arg;
        BLEConnectModel step = new BLEConnectModel();
        step.setLevel("INFO");
        step.setModule(messageStatistic.getType());
        step.setPayload(ToolUtils.getNowTime());
        StatisticManager.getInstance().AddModule(step);
    }
}
