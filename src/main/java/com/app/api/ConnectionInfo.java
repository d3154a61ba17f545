package com.app.api;

/**
 * How to reach a speaker's HTTP API: its IP and the protocol its status reports under "security"
 * ("https", "https/2.0", "https/3.0"; anything else is plain http).
 */
public class ConnectionInfo {
    private String ip = "";
    private String protocol = "";

    public String getIp() {
        return ip;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Builds a ConnectionInfo; null values become "".
     */
    public static class HttpRequestBuilder {
        private final ConnectionInfo info = new ConnectionInfo();

        public HttpRequestBuilder setIp(String ip) {
            info.ip = ip == null ? "" : ip;
            return this;
        }

        public HttpRequestBuilder setSecurity(String security) {
            info.protocol = security == null ? "" : security;
            return this;
        }

        public ConnectionInfo build() {
            return info;
        }
    }
}
