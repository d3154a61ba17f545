package com.zentalia.statisticslibrary.bean;

/**
 * A message to the statistics observers, e.g. "DIRECTLINK_FORE" or "DIRECTLINK_BACK".
 */
public class MessageStatistic {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
