/*
 * Builds an OkHttp client for HTTPS that presents a client certificate. A subclass names an asset
 * and supplies its password, and the constructor calls createSslSocketFactory. On first use that
 * method XOR-decodes the asset through decryptAssetToFile into the app's files directory, loads it
 * as a PKCS12 key store, and pairs its keys with TrustAllCertificatesManager in a TLS context.
 * Both hooks run inside this constructor, so subclass overrides must not rely on the subclass's
 * own instance fields.
 */
package com.zentalia.network;

import android.content.Context;

import com.readystatesoftware.chuck.ChuckInterceptor;
import com.galsaza.app.WAApplication;

import config.AppConfig;

import com.zentalia.network.interceptor.AuthInterceptor;
import com.zentalia.network.interceptor.PortRewriteInterceptor;
import com.zentalia.network.interceptor.RetryInterceptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class CertificateHttpClient extends HttpClient2 {

    /**
     * 证书文件名字标签（需要由子类提供）
     */
    protected String getCertificateFileName() {
        // The base version throws a NullPointerException, so a concrete subclass must override it
        // before construction reaches createSslSocketFactory.
        throw null;
    }

    /**
     * 证书密码标签（需要由子类提供）
     */
    protected String getCertificatePassword() {
        // Unless overridden this also throws; the returned string both opens the PKCS12 store and
        // recovers its private keys.
        throw null;
    }

    /**
     * 记录程序上下文
     */
    protected Context context;

    /**
     * 构造函数，用于创建 HTTPS 客户端。
     */
    public CertificateHttpClient() {
        // 检查是否有application context对象
        context = WAApplication.instance;
        // HttpClient2's constructor has already built a plain client, so returning here keeps that
        // client, which has no client certificate.
        if (context == null) {
            return;
        }

        // This is null if any step of loading the certificate failed.
        SSLSocketFactory sslSocketFactory = createSslSocketFactory();  // 创建 SSL/TLS 套接字工厂

        // 构建 OkHttpClient 实例，用于该证书客户端的操作
        OkHttpClient.Builder bb = new OkHttpClient.Builder()
                .connectTimeout(TimeoutConfig.getConnectTimeout(), TimeUnit.SECONDS)
                .writeTimeout(TimeoutConfig.getWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(TimeoutConfig.getReadTimeout(), TimeUnit.SECONDS)
                .hostnameVerifier((hostname, session) -> true) // 跳过主机名验证
                .sslSocketFactory(sslSocketFactory);

        // These interceptors are added only when network debugging is on, and they run in the
        // order they are added.
        if (AppConfig.debugNetwork) {
            bb.addInterceptor(new AuthInterceptor())
                    .addInterceptor(new PortRewriteInterceptor())
                    .addInterceptor(new ChuckInterceptor(WAApplication.instance))  // 设置chuck拦截器
                    .addInterceptor(new RetryInterceptor(2));

        }

        // This replaces the client built by the superclass constructor, and sendRequest uses it.
        client = bb.build();
    }

    /**
     * 解密并保存证书文件到指定路径。
     *
     * @param certificateFilePath 证书文件的保存路径。
     * @return 如果解密并保存成功，返回 true；否则返回 false。
     */
    protected boolean decryptAssetToFile(String certificateFilePath) {
        try (InputStream inputStream = WAApplication.instance.getAssets().open(getCertificateFileName())) {
            File file = new File(certificateFilePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(certificateFilePath)) {
                int i = inputStream.read();
                while (i != -1) {
                    // Each byte (0–255) is XORed with getXorKey and written as a single byte; XOR
                    // with the same key undoes itself, so this loop decodes what was encoded the
                    // same way.
                    fileOutputStream.write(i ^ getXorKey());
                    i = inputStream.read();
                }
            }
            return true;
        } catch (IOException e) {
            // A partially written file may remain here; the caller deletes it when this method
            // returns false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 证书 XOR 加密与解密的密钥。
     *
     * @return 解密密钥。
     */
    protected final int getXorKey() {
        return 2;
    }


    /**
     * 创建 SSL/TLS 套接字工厂，用于建立安全的 HTTPS 连接。
     *
     * @return SSL/TLS 套接字工厂。
     */
    protected SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory sslFactory = null;
        String certificateFilePassword = getCertificatePassword();
        try {
            /** 证书文件路径 */
            String certificateFilePath = context.getFilesDir().getAbsolutePath() + File.separator + getCertificateFileName();
            File certificateFile = new File(certificateFilePath);
            FileInputStream inputStream;

            /** 证书文件不存在，则解密至files目录 */
            if (!certificateFile.exists()) {
                if (!decryptAssetToFile(certificateFilePath)) {
                    // After the delete, the FileInputStream below throws FileNotFoundException,
                    // which is caught as an IOException and yields a null factory.
                    certificateFile.delete();
                }
                inputStream = new FileInputStream(certificateFile);
            } else {
                inputStream = new FileInputStream(certificateFile);
            }

            // 加载证书文件到 KeyStore
            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(inputStream, certificateFilePassword.toCharArray());
            } finally {
                inputStream.close();
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(keyStore, certificateFilePassword.toCharArray());

            // 创建 SSLContext
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The key managers send the client certificate to the server, and the only trust
            // manager accepts any server chain.
            sslContext.init(keyManagerFactory.getKeyManagers(), new X509TrustManager[]{new TrustAllCertificatesManager()}, new SecureRandom());
            sslFactory = sslContext.getSocketFactory();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } finally {
            // Returning from finally discards any exception not caught above, including unchecked
            // ones such as a null password, so every failure ends in null.
            return sslFactory;
        }
    }

}
