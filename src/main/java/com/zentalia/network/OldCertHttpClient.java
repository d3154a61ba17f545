/*
 * Singleton certificate client for the "certificate_old" asset, with its password from the native
 * helper's securityPwd. HttpClient2.getClient returns it only when the protocol is exactly
 * "https".
 */
package com.zentalia.network;

import com.galsaza.ndk.WiimuNDK;

public class OldCertHttpClient extends CertificateHttpClient {

    /**
     * 表示客户端类的单例对象
     */
    private static OldCertHttpClient instance;

    /**
     * 创建 HTTPS 客户端的私有构造函数。
     */
    private OldCertHttpClient() {
        super();
    }

    /**
     * 获取 HTTPS 客户端的单例实例。
     *
     * @return HTTPS 客户端的单例实例。
     */
    public synchronized static OldCertHttpClient getInstance() {
        if (instance == null) {
            // Constructing it decodes and loads the certificate once per process; synchronized
            // keeps a single instance.
            instance = new OldCertHttpClient();
        }
        return instance;
    }

    /**
     * 证书文件名字
     */
    @Override
    protected String getCertificateFileName() {
        return "certificate_old";
    }

    /**
     * 证书密码
     */
    @Override
    protected String getCertificatePassword() {
        WiimuNDK wiimuNDK = new WiimuNDK();
        return wiimuNDK.securityPwd();
    }

}
