package com.zentalia.statisticslibrary.bean;

import java.util.List;

/**
 * A record batch for the event service: the stream's name and the records, each Base64 data.
 */
public class UpEventBean {
    private String DeliveryStreamName;
    private List<RecordsBean> Records;

    public UpEventBean(String deliveryStreamName) {
        this.DeliveryStreamName = deliveryStreamName;
    }

    public void setRecords(List<RecordsBean> records) {
        this.Records = records;
    }

    public static class RecordsBean {
        private String Data;

        public void setData(String data) {
            this.Data = data;
        }
    }
}
