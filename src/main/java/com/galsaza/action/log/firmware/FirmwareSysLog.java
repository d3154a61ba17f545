/*
 * Fetches system logs from a master device, or from a slave reached through it, over HTTP. Each
 * method looks up the master by IP in MasterDeviceRegistry, builds the URL with DeviceCommands,
 * and sends it through that master's HttpClient2. fetchSlaveSysLog and saveSysLog use getSync. The
 * other two use get and report back through SysLogCallback. The save methods write the response
 * body to a named file under LogUtils2.firmwareLogDir, while the fetch methods keep only the HTTP
 * status code in result_data.
 */
package com.galsaza.action.log.firmware;

import com.galsaza.action.command.DeviceCommands;
import com.galsaza.action.log.LogUtils2;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpClient2;
import com.galsaza.utils.http.HttpResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FirmwareSysLog {

    /**
     * Swallows any IOException after printing it, so the synchronous save gives the caller no sign
     * of failure.
     */
    private static void saveBytesToFile(String f, byte[] bytes) {
        try {
            writeBytesToFile(f, bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the folder and file if needed. A non-appending FileOutputStream truncates, so a
     * second save under the same name replaces the earlier log. The finally block closes the
     * stream even when the write throws.
     */
    private static void writeBytesToFile(String f, byte[] bytes) throws IOException {
        FileOutputStream fos;
        String dir = LogUtils2.firmwareLogDir;
        File parentFolder = new File(dir);
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }
        File fl = new File(dir + File.separator + f);
        if (!fl.exists()) {
            fl.createNewFile();
        }
        fos = new FileOutputStream(fl);
        try {
            fos.write(bytes);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * 获取Slave设备日志
     */
    public static void fetchSlaveSysLog(DeviceInfoParam param) {
        // A null param is ignored without any result.
        if (param == null) {
            return;
        }

        DeviceInfoParam deviceInfo = new DeviceInfoParam();
        deviceInfo.masterDevIP = param.masterDevIP;
        deviceInfo.security = param.security;

        DeviceItem master = MasterDeviceRegistry.getInstance().getDeviceByIp(param.masterDevIP);
        // An IP not in the registry leaves param.result_data unchanged.
        if (master == null) {
            return;
        }

        HttpClient2 httpClient = HttpClient2.getInstance(master);

        // The URL is built for the slave's IP, but the request goes through the master's client.
        String url = DeviceCommands.getSyslogForIp(master, param.slaveDevIP);
        DebugLog.logTagged("FEEDBACK", "getslave SysLog: " + url);

        HttpResult result = httpClient.getSync(url);
        if (result != null) {
            // Only the status code is kept, as text: a code of 200 gives "200". The body is not
            // kept, and a null result leaves result_data as it was.
            param.result_data = "" + result.code;
        }
    }

    public static void saveSysLog(String fn, DeviceInfoParam param) {
        DeviceInfoParam deviceInfo = new DeviceInfoParam();
        deviceInfo.masterDevIP = param.masterDevIP;
        deviceInfo.security = param.security;

        DeviceItem master = MasterDeviceRegistry.getInstance().getDeviceByIp(param.masterDevIP);
        if (master == null) {
            return;
        }

        String url = DeviceCommands.sysLogUrl(master);
        HttpClient2 httpClient = HttpClient2.getInstance(master);

        DebugLog.logTagged("FEEDBACK", "getSysLog: " + url);
        HttpResult result = httpClient.getSync(url);
        if (result != null) {
            byte[] bytes = result.body;
            // Nothing is written when the response has no body.
            if (bytes != null) {
                saveBytesToFile(fn, bytes);
            }
        }
    }

    /**
     * 获取Master设备日志
     */
    public synchronized static void fetchMasterSysLog(final DeviceInfoParam deviceInfo, final SysLogCallback callback) {
        // The synchronized lock covers only this method body up to handing the request to
        // httpClient.get. A null deviceInfo, like an unknown master below, is reported through
        // onError only when a callback was given.
        if (deviceInfo == null) {
            if (callback != null) {
                callback.onError(new Throwable("device is null"));
            }

            return;
        }

        DeviceInfoParam param = new DeviceInfoParam();
        param.masterDevIP = deviceInfo.masterDevIP;
        param.security = deviceInfo.security;

        DeviceItem master = MasterDeviceRegistry.getInstance().getDeviceByIp(deviceInfo.masterDevIP);
        if (master == null) {
            if (callback != null) {
                callback.onError(new Throwable("deviceItem is null"));
            }

            return;
        }

        HttpClient2 httpClient = HttpClient2.getInstance(master);

        String url = DeviceCommands.getSyslog(master);
        DebugLog.logTagged("FEEDBACK", "get master SysLog: " + url);

        // The request result arrives through this EmptyCallback, whose overrides first call the
        // base methods and then forward to the caller's callback.
        httpClient.get(url, new EmptyCallback() {
            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);

                // A null result goes through onFailure, so the callback receives onError.
                if (result == null) {
                    onFailure(new Exception("error"));
                    return;
                }

                HttpResult r = (HttpResult) result;

                try {
                    // result_data is set only when a callback exists. If callback.onSuccess
                    // throws, onFailure then calls onError, so one request can reach both
                    // methods.
                    if (callback != null) {
                        // The caller's own deviceInfo object is changed and handed back, with the
                        // status code as text, for example "200".
                        deviceInfo.result_data = "" + r.code;
                        callback.onSuccess(deviceInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(e);
                }
            }
        });
    }

    /**
     * 从Master设备上保存日志
     */
    public synchronized static void saveSysLogAsync(final String fn, final DeviceInfoParam deviceInfo, final SysLogCallback callback) {
        DeviceInfoParam param = new DeviceInfoParam();
        param.masterDevIP = deviceInfo.masterDevIP;
        param.security = deviceInfo.security;

        DeviceItem master = MasterDeviceRegistry.getInstance().getDeviceByIp(deviceInfo.masterDevIP);
        // Unlike fetchMasterSysLog, a missing master returns without calling onError.
        if (master == null) {
            return;
        }

        String url = DeviceCommands.sysLogUrl(master);
        HttpClient2 httpClient = HttpClient2.getInstance(master);

        DebugLog.logTagged("FEEDBACK", "getSysLog: " + url);

        httpClient.get(url, new EmptyCallback() {
            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);

                if (result == null) {
                    onFailure(new Exception("error"));
                    return;
                }

                HttpResult r = (HttpResult) result;

                try {
                    if (callback != null) {
                        // The file is written only when a callback exists. A null body or an
                        // IOException makes the write throw, which goes through onFailure to
                        // onError, after the file may already have been created or truncated.
                        writeBytesToFile(fn, r.body); // 保存日志内容
                        // Here result_data holds the response message, whereas fetchMasterSysLog
                        // stores the status code.
                        deviceInfo.result_data = r.message;
                        callback.onSuccess(deviceInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(e);
                }
            }
        });
    }

    /**
     * onSuccess receives the caller's DeviceInfoParam with result_data filled in. onError receives
     * either the HTTP exception or a Throwable describing the missing device.
     */
    public interface SysLogCallback {
        void onSuccess(DeviceInfoParam result);

        void onError(Throwable error);
    }
}
