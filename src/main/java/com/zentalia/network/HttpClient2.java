package com.zentalia.network;

import android.os.Handler;
import android.os.Looper;

import com.app.api.ConnectionInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient2 {

    /**
     * 表示使用的 JSON MediaType。
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * 表示使用的 Octet-stream MediaType。
     */
    private static final MediaType OCTET_STREAM_MEDIA_TYPE = MediaType.parse("application/octet-stream");

    /**
     * 用于在主线程执行任务，回调至主线程。
     */
    private Handler mainHandler;

    /**
     * 表示使用的 OkHttpClient 实例。
     */
    protected OkHttpClient client;

    /**
     * 响应回调。
     */
    public abstract static class ResponseCallback {
        public abstract void onSuccess(OkHttpResponseItem response);

        public abstract void onFailure(Exception exception);
    }

    /**
     * 构造函数，用于创建 HTTP 客户端。
     */
    protected HttpClient2() {
        // 构建 OkHttpClient 实例
        client = new OkHttpClient.Builder()
                .connectTimeout(TimeoutConfig.getConnectTimeout(), TimeUnit.SECONDS)
                .writeTimeout(TimeoutConfig.getWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(TimeoutConfig.getReadTimeout(), TimeUnit.SECONDS)
                .build();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 执行 HTTP 请求。
     *
     * @param url       请求的 URL
     * @param callback   响应回调
     */
    private void executeRequest(String url, ResponseCallback callback) {
        Request request = new Request.Builder().url(url).build();
        if (request == null) {
            notifyFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        // 构建并执行 OkHttp 请求
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(callback, new Exception("okhttp call is nullponter"));
            return;
        }

        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                OkHttpResponseItem responseItem = parseResponse(response);
                if (responseItem == null) {
                    notifyFailure(callback, new IOException("okhttp response body read failed"));
                    return;
                }
                notifySuccess(callback, responseItem);
            }

            @Override
            public void onFailure(Call call, IOException exception) {
                notifyFailure(callback, exception);
            }
        });
    }

    /**
     * 构建基础 URL 字符串，针对不同的协议添加不同的路径。
     *
     * @param info ConnectionInfo 实例，包含连接信息。
     * @return 构建的基础 URL 字符串。
     */
    public static String buildBaseUrl(ConnectionInfo info) {
        if (isSecureProtocol(info.getProtocol())) {
            return "https://" + info.getIp() + "/httpapi.asp?command=";
        }
        return "http://" + info.getIp() + "/httpapi.asp?command=";
    }

    /**
     * 获取对应协议的 HttpClient2 实例。
     *
     * @param info ConnectionInfo 实例，包含连接信息。
     * @return 对应协议的 HttpClient2 实例。
     */
    public static HttpClient2 getClient(ConnectionInfo info) {
        if (isSecureProtocol(info.getProtocol())) {
            if (isHttps(info.getProtocol())) {
                return OldCertHttpClient.getInstance();
            } else {
                return NewCertHttpClient.getInstance();
            }
        } else {
            return DefaultHttpClient2.getInstance();
        }
    }

    /**
     * 判断给定协议是否为安全协议（HTTPS）。
     *
     * @param protocol 协议名称。
     * @return 如果协议是 HTTPS，则返回 true；否则返回 false。
     */
    private static boolean isSecureProtocol(String protocol) {
        return isHttps(protocol) || isHttps2Or3(protocol);
    }

    /**
     * 检查给定协议是否为 HTTPS 2.0 或 HTTPS 3.0。
     *
     * @param tlsVersion 协议名称
     * @return 如果协议为 "https/2.0" 或 "https/3.0"，则返回 true，否则返回 false
     */
    private static boolean isHttps2Or3(String tlsVersion) {
        return "https/2.0".equals(tlsVersion) || "https/3.0".equals(tlsVersion);
    }

    /**
     * 检查给定协议是否为 HTTPS。
     *
     * @param protocol 协议名称。
     * @return 如果协议是 HTTPS，则返回 true；否则返回 false。
     */
    private static boolean isHttps(String protocol) {
        return "https".equals(protocol);
    }

    /**
     * 解析响应并返回 OkHttpResponseItem。
     *
     * @param response   响应对象
     * @return 解析后的 OkHttpResponseItem
     */
    private OkHttpResponseItem parseResponse(Response response) {
        if (response == null) {
            return null;
        }
        OkHttpResponseItem item = new OkHttpResponseItem();
        try {
            item.bytes = response.body().bytes();
            item.headers = response.headers();
            item.code = response.code();
        } catch (IOException e) {
            item = null;
        } finally {
            return item;
        }
    }


    /**
     * 在主线程执行任务，回调至主线程。
     *
     * @param callback 回调接口。
     * @param e        异常信息。
     */
    private void notifyFailure(ResponseCallback callback, Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * 在主线程执行任务，回调至主线程。
     *
     * @param callback 回调接口。
     * @param response 响应信息。
     */
    private void notifySuccess(ResponseCallback callback, OkHttpResponseItem response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    /**
     * 发送 HTTP 请求。
     *
     * @param url       请求的 URL
     * @param callback   响应回调
     */
    public void sendRequest(String url, ResponseCallback callback) {
        executeRequest(url, callback);
    }
}
