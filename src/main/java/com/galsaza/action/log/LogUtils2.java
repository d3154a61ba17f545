/*
 * Derives the app's log directory paths, builds the JSON email body sent with a feedback upload,
 * and flattens the registered master and slave devices into DeviceInfoParam entries for firmware
 * log download. The path constants are computed once when the class initialises, from the app
 * title string resource and the app's external files directory. buildEmailBody reads the
 * LogInfoItem, build information and the active device; getDeviceParams reads the master and slave
 * registries.
 */
package com.galsaza.action.log;

import android.os.Build;
import android.text.TextUtils;

import com.zentalia.statisticslibrary.StatisticManager;
import com.draverio.resources.StringDrawableResolver;
import com.galsaza.action.log.firmware.DeviceInfoParam;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.SlaveDeviceRegistry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils2 {

    // 应用日志目录
    public final static String appTitle = StringDrawableResolver.resolveString("app_title");
    /**
     * The root is the external files directory named after the app title plus Log. logsDir ends
     * with a separator, so the App, Crash and Firmware paths are its direct children, while
     * log.zip sits in the root.
     */
    public final static String logRootDir = WAApplication.instance.getExternalFilesDir(appTitle + "Log").getAbsolutePath();
    public final static String logsDir = logRootDir + File.separator + "Logs" + File.separator;
    public final static String appLogDir = logsDir + "App";
    public final static String crashLogDir = logsDir + "Crash";
    public final static String firmwareLogDir = logsDir + "Firmware";
    public final static String logZipPath = logRootDir + File.separator + "log.zip";

    /**
     * Fixed recipient, placed in the recipients parameter by buildEmailBody.
     */
    public static String getRecipient() {
        String recipient = "logs@mail.example";
        return recipient;
    }

    /**
     * Returns json= followed by an object whose parameter array holds three name/value pairs, in
     * order: recipients, subject and content. The subject reads Debug log, the app name, Android,
     * the current time as yyyy.MM.dd HH:mm and the StatisticManager SDK version. On a
     * JSONException the body is json={}, since the array is attached only as the last step.
     */
    public static String buildEmailBody(LogInfoItem logInfoItem) {
        JSONObject jsBody = new JSONObject();
        JSONArray ps = new JSONArray();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
            String subject = "Debug log - " + logInfoItem.appName + " Android " +
                    sdf.format(new Date()) + " " + StatisticManager.getInstance().sdkVersion;
            StringBuffer emailMsg = new StringBuffer();

            emailMsg.append("DeviceName: ");
            emailMsg.append(Build.BRAND + " " + Build.MODEL);
            emailMsg.append("\n");

            emailMsg.append("Type: ");
            emailMsg.append(logInfoItem.feedback_type);
            emailMsg.append("\n");

            // The three user fields appear together when any one is non-empty, so an empty subject
            // still prints Subject: with nothing after it.
            if (!TextUtils.isEmpty(logInfoItem.subject) || !TextUtils.isEmpty(logInfoItem.email) || !TextUtils.isEmpty(logInfoItem.desc)) {
                emailMsg.append("Subject: ");
                emailMsg.append(logInfoItem.subject);
                emailMsg.append("\n");

                emailMsg.append("Email: ");
                emailMsg.append(logInfoItem.email);
                emailMsg.append("\n");

                emailMsg.append("Comment: ");
                emailMsg.append(logInfoItem.desc);
                emailMsg.append("\n");
            }

            emailMsg.append("OSVersion: ").append(Build.VERSION.RELEASE).append("\n");
            emailMsg.append("AppVersion: ").append(WAApplication.instance.getAppVersionName()).append("\n");
            DeviceItem activeDevice = WAApplication.instance.activeDevice;
            // The last line has no trailing newline, and a null active device prints (null).
            emailMsg.append("Current device is: ").append(activeDevice == null ? "(null)" : activeDevice.ssidName);

            JSONObject jsRecipients = new JSONObject();
            jsRecipients.put("name", "recipients");
            jsRecipients.put("value", getRecipient());
            ps.put(jsRecipients);

            JSONObject jsSubject = new JSONObject();
            jsSubject.put("name", "subject");
            jsSubject.put("value", subject);
            ps.put(jsSubject);

            JSONObject jsContent = new JSONObject();
            jsContent.put("name", "content");
            jsContent.put("value", emailMsg);
            ps.put(jsContent);

            jsBody.put("parameter", ps);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String json = "json=" + jsBody.toString();
        return json;
    }

    /**
     * Returns masters in registry order, each directly followed by its slaves; null devices are
     * skipped, and an empty list is returned when there are no masters. A slave entry copies its
     * master's name, security and IP, adds its own IP and name, and sets router to the master
     * uuid, which is the key getSlaveDevices in FeedbackSender matches on.
     */
    public static List<DeviceInfoParam> getDeviceParams() {

        List<DeviceInfoParam> list = new ArrayList<DeviceInfoParam>();
        List<DeviceItem> masterDeviceList = MasterDeviceRegistry.getInstance().getMasterDevices();
        if (masterDeviceList != null && masterDeviceList.size() > 0) {
            int size = masterDeviceList.size();
            for (int i = 0; i < size; i++) {
                DeviceItem device = masterDeviceList.get(i);
                if (device != null) {
                    DeviceInfoParam Paramlog = new DeviceInfoParam();
                    Paramlog.setbMasterDev(true);
                    Paramlog.setMasterName(device.ssidName);
                    Paramlog.setSecurity(device.devStatus.security);
                    Paramlog.setMasterDevIP(device.IP);
                    Paramlog.setUuid(device.uuid);
                    list.add(Paramlog);

                    List<DeviceItem> slaveList = SlaveDeviceRegistry.getInstance().getDevicesByRouter(device.uuid);
                    if (slaveList != null && slaveList.size() != 0) {
                        int len = slaveList.size();
                        for (int j = 0; j < len; j++) {
                            DeviceItem slaveDevice = slaveList.get(j);
                            if (slaveDevice != null) {
                                DeviceInfoParam paramLog = new DeviceInfoParam();
                                paramLog.setbMasterDev(false);
                                paramLog.setMasterName(device.ssidName);
                                paramLog.setSecurity(device.devStatus.security);
                                paramLog.setMasterDevIP(device.IP);
                                paramLog.setSlaveDevIP(slaveDevice.IP);
                                paramLog.setSlaveName(slaveDevice.ssidName);
                                paramLog.setRouter(device.uuid);
                                list.add(paramLog);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

}
