package com.zentalia.statisticslibrary.bean;

import java.util.List;

/**
 * The statistics service's reply to a log upload request: where to put the zip (bucket, region,
 * key), the session credentials for it, the download address and the metadata names.
 */
public class UpLoadMessage {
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
            private String id;
            private String cert;
            private String token;
            private String bucketName;
            private String bucketRegion;
            private String fileKey;
            private String downloadUrl;
            /** The metadata names of the confirmation text, the subject and the recipients. */
            private List<String> s3Metadata;

            public String getId() {
                return id;
            }

            public String getCert() {
                return cert;
            }

            public String getToken() {
                return token;
            }

            public String getBucketName() {
                return bucketName;
            }

            public String getBucketRegion() {
                return bucketRegion;
            }

            public String getFileKey() {
                return fileKey;
            }

            public String getDownloadUrl() {
                return downloadUrl;
            }

            public List<String> getS3Metadata() {
                return s3Metadata;
            }
        }
    }
}
