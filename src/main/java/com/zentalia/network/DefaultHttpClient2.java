package com.zentalia.network;

public class DefaultHttpClient2 extends HttpClient2 {

    /**
     * 表示客户端类的单例对象
     */
    private static DefaultHttpClient2 instance;

    /**
     * 创建 HTTP 客户端的私有构造函数。
     */
    private DefaultHttpClient2() {
        super();
    }

    /**
     * 获取 HTTP 客户端的单例实例。
     *
     * @return HTTP 客户端的单例实例。
     */
    public synchronized static DefaultHttpClient2 getInstance() {
        if (instance == null) {
            instance = new DefaultHttpClient2();
        }
        return instance;
    }

}
