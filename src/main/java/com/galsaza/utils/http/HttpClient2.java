/*
 * Sends GET, JSON POST, form POST and file PUT requests through one OkHttp client and delivers
 * results on the Android main thread. Each public sender forwards to a private enqueue method,
 * which builds the request, queues it on OkHttp's worker threads, turns the reply into an
 * HttpResult through parseResponse and posts onSuccess or onFailure through the main-looper
 * handler. getSync is the one blocking path and returns null instead of calling back. Static
 * helpers pick a shared subclass instance and a base URL from a device's security field or the
 * global force-HTTPS flag.
 */
package com.galsaza.utils.http;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;

import config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient2 {

    /**
     * Protected so SslHttpClient can replace it in its own constructor, which runs after this one;
     * every request reads the field at call time, so the replacement is the client actually used.
     */
    protected OkHttpClient client;
    /**
     * Besides the header, this media type's charset is the one OkHttp uses to encode the JSON
     * string into bytes.
     */
    public final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private final MediaType octetMediaType = MediaType.parse("application/octet-stream");
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread OkHttp answered
     * on. Even failures found before a request is queued arrive later through it, never inside the
     * calling method.
     */
    private Handler handler;

    /**
     * SslHttpClient replaces the client built here, so these fixed timeouts of 30, 10 and 15
     * seconds hold for the plain client.
     */
    protected HttpClient2() {
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        handler = new Handler(Looper.getMainLooper());
    }

    public void get(String url, final ResponseCallback callback) {
        enqueueGet(url, callback);
    }

    public void get(List<NameValuePair> headers, String url, final ResponseCallback callback) {
        enqueueGet(headers, url, callback);
    }

    /**
     * Blocks the calling thread until the whole reply is read, so it must not run on the main
     * thread, where Android raises NetworkOnMainThreadException.
     */
    public HttpResult getSync(String url) {
        return executeSync(url);
    }

    /**
     * Sends no headers. Exceptions from the call or from reading the reply are printed and turned
     * into null. An HTTP error status is not a failure here: a 404 comes back as an HttpResult
     * with code 404.
     */
    private HttpResult executeSync(String url) {
        Request request = buildGetRequest(url, null);
        if (request == null) return null;
        Call call = client.newCall(request);
        try {
            Response resp = call.execute();
            return parseResponse(resp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The argument order differs from get(headers, url, callback): url and callback come first,
     * then headers.
     */
    public void postJson(String url, ResponseCallback callback, List<NameValuePair> headers, String json) {
        enqueueJsonPost(url, callback, headers, json);
    }

    public void postForm(String url, ResponseCallback callback, List<NameValuePair> headers, List<NameValuePair> formData) {
        enqueueFormPost(url, callback, headers, formData);
    }

    /**
     * Sends the file as a PUT with an octet-stream body rather than as a multipart POST.
     */
    public void uploadFile(String url, ResponseCallback callback, List<NameValuePair> headers, File file) {
        enqueueUpload(url, callback, headers, file);
    }

    /**
     * Headers are added, not set, so a name listed twice goes out twice; a null list sends none.
     * OkHttp throws here for a malformed URL or a pair with a null name or value, and that
     * exception reaches the caller of the public method directly instead of the callback.
     */
    private Request buildGetRequest(String url, List<NameValuePair> headers) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (NameValuePair header : headers) {
                builder.addHeader(header.name, header.value);
            }
        }
        return builder.url(url).build();
    }

    private Request buildJsonRequest(String url, List<NameValuePair> headers, String jsonString) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (NameValuePair header : headers) {
                builder.addHeader(header.name, header.value);
            }
        }
        RequestBody body = RequestBody.create(jsonMediaType, jsonString);
        return builder.url(url).post(body).build();
    }

    /**
     * A null formData still yields a POST, with an empty form body; FormBody URL-encodes each name
     * and value.
     */
    private Request buildFormRequest(String url, List<NameValuePair> headers, List<NameValuePair> formData) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (NameValuePair header : headers) {
                builder.addHeader(header.name, header.value);
            }
        }
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (formData != null) {
            for (NameValuePair kv : formData) {
                formBuilder.add(kv.name, kv.value);
            }
        }
        FormBody requestBody = formBuilder.build();
        return builder.url(url).post(requestBody).build();
    }

    /**
     * OkHttp reads the file only when the request body is written, so the file must still exist
     * and keep its length until the upload is sent.
     */
    private Request buildUploadRequest(String url, List<NameValuePair> headers, File file) {
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (NameValuePair header : headers) {
                builder.addHeader(header.name, header.value);
            }
        }
        RequestBody body = RequestBody.create(octetMediaType, file);
        return builder.url(url).put(body).build();
    }

    /**
     * Sends no headers at all, not even the CommonHeaders defaults. Transport errors reach
     * onFailure; any HTTP status, 500 included, reaches onSuccess inside the HttpResult, so
     * callers must check its code.
     */
    private void enqueueGet(String url, final ResponseCallback callback) {
        Request request = buildGetRequest(url, null);
        if (request == null) {
            notifyFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(callback, new Exception("okhttp call is nullponter"));
            return;
        }
        // Both methods run on an OkHttp dispatcher thread, so the body is read there and only the
        // finished result is handed to the main thread.
        call.enqueue(new Callback() {
            public void onFailure(Call requestCall, IOException e) {
                notifyFailure(callback, e);
            }

            public void onResponse(Call requestCall, Response response) {
                try {
                    notifySuccess(callback, parseResponse(response));
                } catch (IOException e) {
                    notifyFailure(callback, e);
                }
            }
        });
    }

    /**
     * Same flow as the header-less variant; the only difference is that the headers list is passed
     * on to buildGetRequest.
     */
    private void enqueueGet(List<NameValuePair> headers, String url, final ResponseCallback callback) {
        Request request = buildGetRequest(url, headers);
        if (request == null) {
            notifyFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(callback, new Exception("okhttp call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            public void onFailure(Call requestCall, IOException e) {
                notifyFailure(callback, e);
            }

            public void onResponse(Call requestCall, Response response) {
                try {
                    notifySuccess(callback, parseResponse(response));
                } catch (IOException e) {
                    notifyFailure(callback, e);
                }
            }
        });
    }

    /**
     * Reads the whole body into memory, which also closes it. Because the body is read before the
     * headers and code are copied, any non-IO throwable, such as a reply without a body, leaves
     * the remaining fields at their defaults: code 200, empty message and null headers.
     */
    private HttpResult parseResponse(Response response) throws IOException {
        if (response == null) return null;
        HttpResult res = new HttpResult();
        try {
            res.body = response.body().bytes();
            // Decodes with the platform default charset, which is UTF-8 on Android, whatever
            // charset the reply's Content-Type names.
            String str = new String(res.body);
            res.message = str;
            res.headers = response.headers();
            res.code = response.code();
        } catch (IOException ee) {
            // a body that breaks off is a failed request, not a reply
            throw ee;
        } catch (Throwable ignored) {
        }
        return res;
    }

    /**
     * Same queue-and-notify flow as enqueueGet, with the JSON string as the POST body.
     */
    private void enqueueJsonPost(String url, final ResponseCallback callback, List<NameValuePair> headers, String jsonString) {
        Request request = buildJsonRequest(url, headers, jsonString);
        if (request == null) {
            notifyFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            public void onFailure(Call requestCall, IOException e) {
                notifyFailure(callback, e);
            }

            public void onResponse(Call requestCall, Response response) {
                try {
                    notifySuccess(callback, parseResponse(response));
                } catch (IOException e) {
                    notifyFailure(callback, e);
                }
            }
        });
    }

    /**
     * Same queue-and-notify flow as enqueueGet, with the form pairs as the POST body.
     */
    private void enqueueFormPost(String url, final ResponseCallback callback, List<NameValuePair> headers, List<NameValuePair> formData) {
        Request request = buildFormRequest(url, headers, formData);
        if (request == null) {
            notifyFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            public void onFailure(Call requestCall, IOException e) {
                notifyFailure(callback, e);
            }

            public void onResponse(Call requestCall, Response response) {
                try {
                    notifySuccess(callback, parseResponse(response));
                } catch (IOException e) {
                    notifyFailure(callback, e);
                }
            }
        });
    }

    /**
     * Same queue-and-notify flow as enqueueGet, with the file as the PUT body.
     */
    private void enqueueUpload(String url, final ResponseCallback callback, List<NameValuePair> headers, File file) {
        Request request = buildUploadRequest(url, headers, file);
        if (request == null) {
            notifyFailure(callback, new Exception("okhttp Request is nullponter"));
            return;
        }
        Call call = client.newCall(request);
        if (call == null) {
            notifyFailure(callback, new Exception("okhttp Call is nullponter"));
            return;
        }
        call.enqueue(new Callback() {
            public void onFailure(Call requestCall, IOException e) {
                notifyFailure(callback, e);
            }

            public void onResponse(Call requestCall, Response response) {
                try {
                    notifySuccess(callback, parseResponse(response));
                } catch (IOException e) {
                    notifyFailure(callback, e);
                }
            }
        });
    }

    /**
     * Data is the HttpResult from parseResponse, or null when OkHttp handed over no response. The
     * raw callback type means a callback declared with a type argument other than HttpResult or
     * Object fails with ClassCastException on the main thread.
     */
    private void notifySuccess(ResponseCallback callback, Object data) {
        handler.post(new Runnable() {
            public void run() {
                // Checked inside the posted runnable, so a null callback makes the request
                // fire-and-forget.
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }
        });
    }

    private void notifyFailure(ResponseCallback callback, Exception exception) {
        handler.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });
    }

    /**
     * Trace: security "https" gives OldSslHttpClient, "https/2.0" gives NewSslHttpClient, anything
     * else or a null device gives PlainHttpClient. With AppConfig.FORCE_HTTPS set, isHttpsSecure
     * is true for every device, so OldSslHttpClient is always returned.
     */
    public static HttpClient2 getInstance(DeviceItem device) {
        if (isHttps(device)) {
            if (isHttpsSecure(device)) {
                return OldSslHttpClient.getInstance();
            } else {
                return NewSslHttpClient.getInstance();
            }
        } else {
            return PlainHttpClient.getInstance();
        }
    }

    public static String getBaseUrl(DeviceItem device) {
        if (HttpClient2.isHttps(device)) {
            return "https://" + device.IP + "/httpapi.asp?command=";
        } else {
            return "http://" + device.IP + "/httpapi.asp?command=";
        }
    }

    /**
     * True when the security field is exactly "https" or "https/2.0", or when FORCE_HTTPS is set;
     * the comparison is case-sensitive.
     */
    public static boolean isHttps(DeviceItem device) {
        return isHttpsSecure(device) || isHttp2Device(device);
    }

    private static boolean isHttp2Device(DeviceItem device) {
        return (device != null && null != device.devStatus && "https/2.0".equals(device.devStatus.security))
                || AppConfig.FORCE_HTTPS;
    }

    private static boolean isHttpsSecure(DeviceItem device) {
        return (null != device && null != device.devStatus && "https".equals(device.devStatus.security))
                || AppConfig.FORCE_HTTPS;
    }

    /**
     * Callers driven by this class receive an HttpResult or null in onSuccess.
     */
    public static abstract class ResponseCallback<T> {
        public abstract void onSuccess(T data);

        public abstract void onFailure(Exception ex);
    }

    /**
     * The fields are package-private, so only this package reads them; the no-argument constructor
     * leaves both null, which OkHttp rejects when the pair is used as a header.
     */
    public static class NameValuePair {
        String name;
        String value;

        public NameValuePair() {
        }

        public NameValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
