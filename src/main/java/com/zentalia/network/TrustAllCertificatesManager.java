/*
 * Trust manager whose checks return without throwing, so every certificate chain is accepted.
 * CertificateHttpClient installs it as the only trust manager.
 */
package com.zentalia.network;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 信任所有证书的 X509TrustManager 实现。
 */
public class TrustAllCertificatesManager implements X509TrustManager {

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // 所有服务器证书都信任，此处不进行证书校验
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // 所有客户端证书都信任，此处不进行证书校验
    }

    /**
     * @return 空的证书数组
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array advertises no accepted issuers.
        return new X509Certificate[0];
    }

}
