/*
 * Singleton certificate client for the "certificate_new" asset, with its password from the native
 * helper's securityPwd1. HttpClient2.getClient returns this client for "https/2.0" and
 * "https/3.0".
 */
package com.zentalia.network;

import com.galsaza.ndk.WiimuNDK;

public class NewCertHttpClient extends CertificateHttpClient {

    /**
     * 表示客户端类的单例对象
     */
    private static NewCertHttpClient instance;

    /**
     * 创建 HTTPS 客户端的私有构造函数。
     */
    private NewCertHttpClient() {
        super();
    }

    /**
     * 获取 HTTPS 客户端的单例实例。
     *
     * @return HTTPS 客户端的单例实例。
     */
    public synchronized static NewCertHttpClient getInstance() {
        if (instance == null) {
            // The first call builds the TLS setup; synchronized keeps concurrent callers from
            // decoding the certificate twice.
            instance = new NewCertHttpClient();
        }
        return instance;
    }

    /**
     * 证书文件名字
     */
    @Override
    protected String getCertificateFileName() {
        return "certificate_new";
    }

    /**
     * 证书密码
     */
    @Override
    protected String getCertificatePassword() {
        WiimuNDK wiimuNDK = new WiimuNDK();
        // This runs during the superclass constructor, so it uses a local helper object and no
        // field.
        return wiimuNDK.securityPwd1();
    }

}
