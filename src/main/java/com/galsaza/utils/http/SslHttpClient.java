/*
 * Builds an OkHttp client that presents a client certificate from a PKCS12 keystore, accepts any
 * server certificate and matches no host names. On first use the keystore asset is XOR-decoded
 * into the app's files directory and reused from there afterwards; subclasses supply the asset
 * name and password. Timeouts come from TimeoutConfig, and debug builds add four interceptors. If
 * the socket factory cannot be made, construction fails with IllegalStateException.
 */
package com.galsaza.utils.http;

import com.zentalia.network.TimeoutConfig;
import com.zentalia.network.interceptor.AuthInterceptor;
import com.zentalia.network.interceptor.PortRewriteInterceptor;
import com.zentalia.network.interceptor.RetryInterceptor;
import com.readystatesoftware.chuck.ChuckInterceptor;
import com.galsaza.app.WAApplication;

import config.AppConfig;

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

/**
 * SSL/ HttpClient implementation
 */
public class SslHttpClient extends HttpClient2 {

    /**
     * Runs after HttpClient2's constructor, so the client built here replaces the base one while
     * the main-thread handler set there is kept.
     */
    public SslHttpClient() {
        SSLSocketFactory sslSocketFactory = createSslSocketFactory();
        if (sslSocketFactory == null) {
            throw new IllegalStateException("SSL socket factory could not be created from the client certificate");
        }

        OkHttpClient.Builder b =  new OkHttpClient.Builder()
                .connectTimeout(TimeoutConfig.getConnectTimeout(), TimeUnit.SECONDS)
                .writeTimeout(TimeoutConfig.getWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(TimeoutConfig.getReadTimeout(), TimeUnit.SECONDS)
                .hostnameVerifier((hostname, session) -> true)
                .sslSocketFactory(sslSocketFactory);
        // Application interceptors run in the order added, so AuthInterceptor sees each request
        // first and RetryInterceptor sits nearest the network.
        if(AppConfig.HTTP_DEBUG){
            b.addInterceptor(new AuthInterceptor())
                .addInterceptor(new PortRewriteInterceptor())
                .addInterceptor(new ChuckInterceptor(WAApplication.instance))
                .addInterceptor(new RetryInterceptor(2));
        }
        client = b.build();
    }

    /**
     * Copies the certificate from assets to the given file, decoding it with the xor key.
     */
    protected boolean copyAssetToFile(String filename) {
        // Copies one byte at a time without buffering. On an IOException the partial file is
        // deleted, so the next createSslSocketFactory call copies it again rather than loading a
        // truncated keystore.
        try {
            InputStream in = WAApplication.appResources.getAssets().open(getCertAssetName());
            File outFile = new File(filename);
            if(!outFile.exists()) {
                outFile.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(filename);
            int data = in.read();
            while (data != -1) {
                // XOR with the same key both encodes and decodes; with key 2, a byte 0x41 is
                // written as 0x43. read() yields 0 to 255, so the result still fits in the written
                // byte.
                out.write(data ^ getXorKey());
                data = in.read();
            }
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            new File(filename).delete();
        }
        return false;
    }

    /**
     * Called from the constructor, before subclass fields are initialized, so overrides of
     * getCertPassword and getCertAssetName must not depend on them. Every failure returns null,
     * which the constructor turns into IllegalStateException.
     */
    protected SSLSocketFactory createSslSocketFactory() {
        String p12Password = getCertPassword();
        try {
            char[] keyStorePass = p12Password.toCharArray();
            String fileName = WAApplication.instance.getFilesDir().getAbsolutePath() +
                    File.separator + getCertAssetName();
            File file = new File(fileName);
            // The copy happens once per install: an existing file is reused even if the asset
            // changes, so a new certificate needs a new asset name or the old file removed. The
            // copy result is ignored; a failed copy shows up when the keystore load throws.
            if (!file.exists()) {
                copyAssetToFile(fileName);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The stream is closed as soon as the keystore is loaded, before the keys are used.
            try (FileInputStream cer = new FileInputStream(file)) {
                keyStore.load(cer, keyStorePass);
            }
            KeyManagerFactory sslKeyManagerFactory = KeyManagerFactory.getInstance("X509");
            // The same password unlocks both the store and the private key inside it.
            sslKeyManagerFactory.init(keyStore, keyStorePass);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Keys come from the keystore; TrustAllManager is the only trust manager.
            sslContext.init(sslKeyManagerFactory.getKeyManagers(), new X509TrustManager[]{new TrustAllManager()},
                    new SecureRandom());
            return sslContext.getSocketFactory();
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
        } catch (Throwable e) {
            return null;
        }
        return null;
    }

    /**
     * Xor key used to decode the certificate asset.
     */
    protected final int getXorKey() {
        return 2;
    }

    /**
     * get certificate password, supplied by sub classes.
     */
    protected String getCertPassword() {
        throw new NullPointerException();
    }

    /**
     * get certificate asset name, supplied by sub classes.
     */
    protected String getCertAssetName() {
        throw new NullPointerException();
    }
}
