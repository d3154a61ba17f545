package com.zentalia.statisticslibrary.bean;

/**
 * The install registration sent to the statistics service (device/info).
 */
public class InitDeviceBean {
    private String origin;
    private String appVersion;
    private String project;
    private String osVersion;
    private String model;
    private String uuid;
    private int formatVersion;
    private String sdkVersion;
    private String appId;

    public InitDeviceBean(String origin, String appVersion, String project, String osVersion,
                          String model, String uuid, int formatVersion, String sdkVersion, String appId) {
        this.origin = origin;
        this.appVersion = appVersion;
        this.project = project;
        this.osVersion = osVersion;
        this.model = model;
        this.uuid = uuid;
        this.formatVersion = formatVersion;
        this.sdkVersion = sdkVersion;
        this.appId = appId;
    }
}
