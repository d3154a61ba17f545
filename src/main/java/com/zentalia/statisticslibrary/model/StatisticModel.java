/*
 * Sends statistics over OkHttp in two ways. getUpMessage and initDevice post a JSON string through
 * a ZentaLiaInterceptor. reportEvent and reportEvents read stored AWS settings with
 * ToolUtils.ReadAwsMsg, sign requests with AwsSignedInterceptor, and post Base64-encoded records
 * to the stored endpoint. Each call builds its own OkHttpClient, with a 15-second read timeout and
 * OkHttp defaults for the other timeouts. Results reach the listeners on OkHttp's background
 * callback thread, not the main thread. Every listener is called without a null check, so callers
 * must pass one.
 */
package com.zentalia.statisticslibrary.model;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.galsaza.model.alexa.AwsSignedInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.bean.DeviceBackData;
import com.zentalia.statisticslibrary.bean.EventBackData;
import com.zentalia.statisticslibrary.bean.UpEventBean;
import com.zentalia.statisticslibrary.bean.UpLoadMessage;
import com.zentalia.statisticslibrary.utils.ZentaLiaInterceptor;
import com.zentalia.statisticslibrary.utils.StatisticsLog;
import com.zentalia.statisticslibrary.utils.ToolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import config.AppConfig;

public class StatisticModel {


    /**
     * This is the application passed in; it is the context that ReadAwsMsg reads the stored AWS
     * settings from.
     */
    private Context context;

    public StatisticModel(Application application) {
        context = application;
    }

    private static String SECOND_TAG = StatisticModel.class.getSimpleName();

    public void getUpMessage(String point, String json, final String accUserId, final OnGetUpLoadMessageListener onGetUpLoadMessageListener) {


        ZentaLiaInterceptor zentaLiaInterceptor = new ZentaLiaInterceptor(point, "android", accUserId, json);


        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(zentaLiaInterceptor)
                .build();


        // The upload path is appended to the configured statistics base URL, which therefore must
        // not end with a slash.
        String GettingMessageUrl = AppConfig.statisticsUrl + "/datav2/log/upload";

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);

        client.newCall(new Request.Builder().url(GettingMessageUrl).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onGetUpLoadMessageListener.onFaile(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    // This checks the request json that was sent, not the response; if that string
                    // has no "id", the response body is closed unread and the call fails.
                    if (!json.contains("id")) {
                        response.close();
                        onGetUpLoadMessageListener.onFaile(new Exception("服务器数据异常"));
                        return;
                    }
                    String res = new String(response.body().bytes());
                    StatisticsLog.i("getUpMessage = " + res);

                    // Gson returns null for an empty body, so the null check below covers that
                    // case as well as a reply that has no api section.
                    UpLoadMessage upLoadMessage = new Gson().fromJson(res, UpLoadMessage.class);

                    if (upLoadMessage != null && upLoadMessage.getApi() != null) {
                        onGetUpLoadMessageListener.onSuccess(upLoadMessage);
                    } else {
                        onGetUpLoadMessageListener.onFaile(new Exception("null upload message = " + res));
                    }

                } else {
                    // The body text is attached to the failure message so the server's reason
                    // stays visible.
                    String s = new String(response.body().bytes());
                    onGetUpLoadMessageListener.onFaile(new Exception("获取失败" + s));
                }

            }
        });

    }



    public void getDeviceStatus(final Map<String, Object> attr) {


    }

    public void initDevice(String initUrl, String point, final String json, final String accUserId,
                           final OnUpDeviceListener onUpDeviceListener) {
        // The try covers only building and enqueueing the call, for example a malformed initUrl;
        // exceptions thrown later inside the callbacks run on another thread and are not caught
        // here.
        try {
            ZentaLiaInterceptor zentaLiaInterceptor = new ZentaLiaInterceptor(point, "android", accUserId, json);

            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(zentaLiaInterceptor)
                    .build();

            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
            client.newCall(new Request.Builder().url(initUrl).post(body).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    onUpDeviceListener.onError(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.code() == 200) {
                        String res = new String(response.body().bytes());
                        // The parsed result goes to onSuccess without a null check, so an empty
                        // body reaches the listener as null.
                        DeviceBackData deviceBackData = new Gson().fromJson(res, DeviceBackData.class);
                        onUpDeviceListener.onSuccess(deviceBackData);
                    } else {
                        response.close();
                        onUpDeviceListener.onError("获取失败");
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void reportEvent(final String event, final OnUpEventListener onUpEventListener) {
        // A trailing newline is added before encoding, so records stay line-separated when they
        // are concatenated downstream.
        final String eventData = event + "\n";
        final DeviceBackData.ApiBean.DataBean awsMsg = ToolUtils.ReadAwsMsg(context);
        if (awsMsg == null) {
            // Without stored settings the event is dropped and a refetch is started; the listener
            // gets no callback.
            StatisticManager.getInstance().reGetAwsMsg(null);
            return;
        }

        // Any of these fields being empty also drops the event silently, before any request is
        // built.
        if (awsMsg.getEndpoint().equals("") || awsMsg.getContent_type().equals("")
                || awsMsg.getId().equals("") || awsMsg.getCert().equals("") ||
                awsMsg.getStreamname().equals("")) {
            return;
        }
        AWSCredentialsProvider awsCredentialsProvider = new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                // Fresh credentials are built from the captured id and cert on each call, so
                // refresh has nothing to reload.
                return new BasicAWSCredentials(awsMsg.getId(), awsMsg.getCert());
            }

            @Override
            public void refresh() {

            }
        };

        AwsSignedInterceptor awsInterceptor = new AwsSignedInterceptor(awsCredentialsProvider, awsMsg.getService(), awsMsg.getRegion());

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(awsInterceptor)
                .build();


        Request.Builder aws = new Request.Builder();

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        UpEventBean upEventBean = new UpEventBean(awsMsg.getStreamname());


        List<UpEventBean.RecordsBean> list = new ArrayList<>();

        UpEventBean.RecordsBean recordsBean = new UpEventBean.RecordsBean();
        // NO_WRAP keeps the encoding on one line; getBytes uses the platform default charset.
        String encoded = Base64.encodeToString(eventData.getBytes(), Base64.NO_WRAP);
        recordsBean.setData(encoded);

        list.add(recordsBean);
        upEventBean.setRecords(list);

        // The body is created with no media type; the Content-Type header added below comes from
        // the stored settings instead.
        RequestBody body = RequestBody.create(null, gson.toJson(upEventBean));

        client.newCall(aws.url(awsMsg.getEndpoint()).addHeader("X-Amz-Target", awsMsg.getAmz_target())
                .addHeader("Content-Type", awsMsg.getContent_type())
                .addHeader("X-Amz-Security-Token", awsMsg.getToken()).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onUpEventListener.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String res = new String(response.body().bytes());
                    // A body containing "FailedPutCount" counts as success even if some records
                    // failed; the count is left for the listener to read from EventBackData.
                    if(res.contains("FailedPutCount")){
                        EventBackData eventBackData = new Gson().fromJson(res, EventBackData.class);
                        onUpEventListener.onSuccess(eventBackData);
                    }else {
                        if(res.contains("The security token included")) {
                            // The original event, without the added newline, is handed back so the
                            // caller can resend it once the token is refreshed.
                            onUpEventListener.onExpire(event);
                        }else {
                            onUpEventListener.onError(res);
                        }
                    }
                } else {
                    response.close();
                    // Unlike reportEvents, a non-200 reply here reports neither the status code
                    // nor the body.
                    onUpEventListener.onError("获取失败");
                }
            }
        });
    }

    public void reportEvents(final List<String> jsons, final OnUpEventsListener onUpEventsListener) {
        // A null or empty list returns at once without calling the listener.
        if (jsons == null || jsons.size() < 1) {
            return;
        }
        final DeviceBackData.ApiBean.DataBean awsMsg = ToolUtils.ReadAwsMsg(context);
        if (awsMsg == null) {
            StatisticManager.getInstance().reGetAwsMsg(null);
            return;
        }

        if (awsMsg.getEndpoint().equals("") || awsMsg.getContent_type().equals("")
                || awsMsg.getId().equals("") || awsMsg.getCert().equals("") ||
                awsMsg.getStreamname().equals("")) {
            return;
        }
        AWSCredentialsProvider awsCredentialsProvider = new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                return new BasicAWSCredentials(awsMsg.getId(), awsMsg.getCert());
            }

            @Override
            public void refresh() {

            }
        };

        AwsSignedInterceptor awsInterceptor = new AwsSignedInterceptor(awsCredentialsProvider, awsMsg.getService(), awsMsg.getRegion());

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(awsInterceptor)
                .build();


        Request.Builder aws = new Request.Builder();

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        UpEventBean upEventBean = new UpEventBean(awsMsg.getStreamname());

        List<UpEventBean.RecordsBean> list = new ArrayList<>();

        // Each string becomes its own record, in list order, with a trailing newline; three
        // strings give one request carrying three records.
        for (int i = 0; i < jsons.size(); i++) {
            UpEventBean.RecordsBean recordsBean = new UpEventBean.RecordsBean();
            String encoded = Base64.encodeToString((jsons.get(i) + "\n").getBytes(), Base64.NO_WRAP);
            recordsBean.setData(encoded);
            list.add(recordsBean);
        }

        upEventBean.setRecords(list);

        RequestBody body = RequestBody.create(null, gson.toJson(upEventBean));

        client.newCall(aws.url(awsMsg.getEndpoint()).addHeader("X-Amz-Target", awsMsg.getAmz_target())
                .addHeader("Content-Type", awsMsg.getContent_type())
                .addHeader("X-Amz-Security-Token", awsMsg.getToken()).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onUpEventsListener.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String res = new String(response.body().bytes());
                    if(res.contains("FailedPutCount")) {
                        EventBackData eventBackData = new Gson().fromJson(res, EventBackData.class);
                        onUpEventsListener.onSuccess(eventBackData);
                    }else if(res.contains("The security token included in the request is invalid.")) {
                        // The whole list is returned on expiry, so a retry resends every record,
                        // including any already accepted.
                        onUpEventsListener.onExpire(jsons);
                    } else {
                        onUpEventsListener.onError(res);
                    }
                } else {
                    String msg = new String(response.body().bytes());
                    // The status code and body text are both included so the listener can tell
                    // rejection reasons apart.
                    onUpEventsListener.onError("获取失败"+"code="+response.code()+"   msg="+msg);

                }
            }
        });
    }
}
