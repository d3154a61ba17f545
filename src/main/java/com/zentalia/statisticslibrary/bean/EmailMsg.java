package com.zentalia.statisticslibrary.bean;

import java.util.List;

/**
 * The feedback mail as the app builds it: {"parameter":[{"name":...,"value":...}, ...]}.
 */
public class EmailMsg {
    private List<ParameterBean> parameter;

    public List<ParameterBean> getParameter() {
        return parameter;
    }

    public static class ParameterBean {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
