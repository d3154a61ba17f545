/*
 * Holds the fixed timeouts, in seconds, that HttpClient2 and CertificateHttpClient pass to their
 * OkHttp builders: connect 30, read 15 and write 10. No setters are shown, so these values do not
 * change at run time.
 */
package com.zentalia.network;

/**
 * 超时时间配置类，用于获取连接、写入和读取超时时间。
 */
public class TimeoutConfig {

    /**
     * 读取超时时间（秒）
     */
    private static int readTimeout = 15;

    /**
     * 连接超时时间（秒）
     */
    private static int connectTimeout = 30;

    /**
     * 写入超时时间（秒）
     */
    private static int writeTimeout = 10;

    /**
     * 获取读取超时时间。
     *
     * @return 读取超时时间（秒）
     */
    public static int getReadTimeout() {
        return readTimeout;
    }

    /**
     * 获取连接超时时间。
     *
     * @return 连接超时时间（秒）
     */
    public static int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * 获取写入超时时间。
     *
     * @return 写入超时时间（秒）
     */
    public static int getWriteTimeout() {
        return writeTimeout;
    }
}
