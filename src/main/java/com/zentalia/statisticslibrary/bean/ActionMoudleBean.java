package com.zentalia.statisticslibrary.bean;

/**
 * One step of a hotspot (direct link) setup, kept in tb_model_direct until the flow's final report.
 */
public class ActionMoudleBean {
    private String module;
    private String level;
    private String payload;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
