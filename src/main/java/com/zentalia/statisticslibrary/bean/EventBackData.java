package com.zentalia.statisticslibrary.bean;

import java.util.List;

/**
 * The event service's reply to a record batch: how many records failed, and one result each.
 */
public class EventBackData {
    private int FailedPutCount;
    private List<RequestResponsesBean> RequestResponses;

    public int getFailedPutCount() {
        return FailedPutCount;
    }

    public List<RequestResponsesBean> getRequestResponses() {
        return RequestResponses;
    }

    public static class RequestResponsesBean {
        private String RecordId;
        private String ErrorCode;
        private String ErrorMessage;

        public String getRecordId() {
            return RecordId;
        }

        public String getErrorCode() {
            return ErrorCode;
        }

        public String getErrorMessage() {
            return ErrorMessage;
        }
    }
}
