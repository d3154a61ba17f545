package com.zentalia.statisticslibrary.utils;

import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.bean.ActionMoudleBean;
import com.zentalia.statisticslibrary.bean.MessageStatistic;

import java.util.Observable;
import java.util.Observer;

/**
 * After the hotspot setup asked to join the speaker's network, records the app going to the background or foreground as a step of that join.
 */
public class DirectLinkObserver implements Observer {
    @Override
    public void update(Observable o, Object arg) {
        if (!(arg instanceof MessageStatistic)) {
            return;
        }
        MessageStatistic messageStatistic = (MessageStatistic) arg;
        ActionMoudleBean step = new ActionMoudleBean();
        step.setLevel("INFO");
        step.setModule("connectAP_" + messageStatistic.getType());
        step.setPayload(ToolUtils.getNowTime());
        StatisticManager.getInstance().AddMoudle_Direct(step);
    }
}
