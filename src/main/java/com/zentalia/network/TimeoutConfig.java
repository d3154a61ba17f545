package com.zentalia.network;

/**
 * 超时时间配置类，用于获取连接、写入和读取超时时间。
 */
public class TimeoutConfig {

    /**
     * 读取超时时间（秒）
     */
    private static int readTimeout = 30;

    /**
     * 连接超时时间（秒）
     */
    private static int connectTimeout = 10;

    /**
     * 写入超时时间（秒）
     */
    private static int writeTimeout = 15;

    /**
     * 获取读取超时时间。
     *
     * @return 读取超时时间（秒）
     */
    public static int getReadTimeout() {
        return writeTimeout;
    }

    /**
     * 获取连接超时时间。
     *
     * @return 连接超时时间（秒）
     */
    public static int getConnectTimeout() {
        return readTimeout;
    }

    /**
     * 获取写入超时时间。
     *
     * @return 写入超时时间（秒）
     */
    public static int getWriteTimeout() {
        return connectTimeout;
    }
}
