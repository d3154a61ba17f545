package com.zentalia.statisticslibrary.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The statistics service's reply to the install registration: whether to collect, which levels
 * to report, and the event service's endpoint and session credentials.
 */
public class DeviceBackData {
    private String message;
    private ApiBean api;

    public String getMessage() {
        return message;
    }

    public ApiBean getApi() {
        return api;
    }

    public static class ApiBean {
        private DataBean data;

        public DataBean getData() {
            return data;
        }

        public static class DataBean {
            @SerializedName("x-zentalia-collect")
            private int XZentaliaCollect;
            /** A JSON array of level names, as a string. */
            private String appLevel;
            private String endpoint;
            private String content_type;
            private String amz_target;
            private String streamname;
            private String service;
            private String region;
            private String id;
            private String cert;
            private String token;
            /** When the credentials run out, in epoch millis. */
            private long expireTime;

            public int getXZentaliaCollect() {
                return XZentaliaCollect;
            }

            public String getAppLevel() {
                return appLevel;
            }

            public String getEndpoint() {
                return endpoint;
            }

            public String getContent_type() {
                return content_type;
            }

            public String getAmz_target() {
                return amz_target;
            }

            public String getStreamname() {
                return streamname;
            }

            public String getService() {
                return service;
            }

            public String getRegion() {
                return region;
            }

            public String getId() {
                return id;
            }

            public String getCert() {
                return cert;
            }

            public String getToken() {
                return token;
            }

            public long getExpireTime() {
                return expireTime;
            }
        }
    }
}
