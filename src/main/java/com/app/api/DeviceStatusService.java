package com.app.api;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemStatus;
import com.velraria.setup.util.DeviceStatusParser;
import com.zentalia.network.HttpClient2;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.network.SimpleResponseCallback;

import java.nio.charset.StandardCharsets;

/**
 * Reads a speaker's status (getStatusEx) over its HTTP API.
 */
public class DeviceStatusService {
    private static DeviceStatusService instance;

    /**
     * Callbacks run on the main thread.
     */
    public interface StatusCallback {
        void onFailure(Throwable error);

        void onSuccess(DeviceItemStatus status);
    }

    private DeviceStatusService() {
    }

    public static synchronized DeviceStatusService getInstance() {
        if (instance == null) {
            instance = new DeviceStatusService();
        }
        return instance;
    }

    /**
     * Asks the speaker at the item's IP, with its security, for its status.
     */
    public void requestStatus(DeviceItem item, final StatusCallback callback) {
        ConnectionInfo info = new ConnectionInfo.HttpRequestBuilder().setIp(item.getDevStatus().getIP())
                .setSecurity(item.getDevStatus().getSecurity()).build();
        HttpClient2.getClient(info).sendRequest(HttpClient2.buildBaseUrl(info) + "getStatusEx", new SimpleResponseCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem response) {
                if (response == null || response.bytes == null || response.code != 200) {
                    callback.onFailure(new Exception("getStatusEx: no answer"));
                    return;
                }
                callback.onSuccess(DeviceStatusParser.parse(new String(response.bytes, StandardCharsets.UTF_8)));
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onFailure(exception);
            }
        });
    }
}
