/*
 * Collects analytics events for an Android app and sends them to a statistics backend, and also
 * uploads log files to S3 on demand. StatisticManager is one eagerly created instance, and init
 * must run first: it sets the application, database helper, model and Gson that nearly every other
 * method reads. Events are either sent at once (ReportRecord_now to reportRecord, stored locally
 * only if sending fails) or stored and sent in batches of SAVE_COUNT (ReportRecord_delay to
 * reportrecords). A Handler loop resends stored rows every fifteen minutes, and an expiry callback
 * runs reGetAwsMsg to refresh device settings and resend. Bluetooth and direct-link connection
 * steps are buffered as module rows and summed up into one event, while beginUpload copies,
 * encrypts and zips a log file before upload transfers it.
 */
package com.zentalia.statisticslibrary;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.galsaza.action.log.io.FileUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zentalia.statisticslibrary.bean.ActionMoudleBean;
import com.zentalia.statisticslibrary.bean.BLEConnectModel;
import com.zentalia.statisticslibrary.bean.DeviceBackData;
import com.zentalia.statisticslibrary.bean.EmailMsg;
import com.zentalia.statisticslibrary.bean.EventBackData;
import com.zentalia.statisticslibrary.bean.InitDeviceBean;
import com.zentalia.statisticslibrary.bean.LocalEventData;
import com.zentalia.statisticslibrary.bean.MessageStatistic;
import com.zentalia.statisticslibrary.bean.MusicServiceBean;
import com.zentalia.statisticslibrary.bean.UpLoadMessage;
import com.zentalia.statisticslibrary.bean.UploadLogData;
import com.zentalia.statisticslibrary.model.OnGetUpLoadMessageListener;
import com.zentalia.statisticslibrary.model.OnUpDeviceListener;
import com.zentalia.statisticslibrary.model.OnUpEventListener;
import com.zentalia.statisticslibrary.model.OnUpEventsListener;
import com.zentalia.statisticslibrary.model.OnUpLoadLogListener;
import com.zentalia.statisticslibrary.model.StatisticModel;
import com.zentalia.statisticslibrary.utils.BLEObserver;
import com.zentalia.statisticslibrary.utils.DBHelper;
import com.zentalia.statisticslibrary.utils.DirectLinkForeOrBackObserver;
import com.zentalia.statisticslibrary.utils.DirectLinkObserver;
import com.zentalia.statisticslibrary.utils.LogUtils;
import com.zentalia.statisticslibrary.utils.PrintLogsUtil;
import com.zentalia.statisticslibrary.utils.ReportActionType;
import com.zentalia.statisticslibrary.utils.StatisticObservable;
import com.zentalia.statisticslibrary.utils.StatisticsAESHelper;
import com.zentalia.statisticslibrary.utils.StatisticsDBHelper;
import com.zentalia.statisticslibrary.utils.StatisticsLog;
import com.zentalia.statisticslibrary.utils.ToolUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;

/**
 * 打点上传管理类
 */
public class StatisticManager {
    private static final String TAG = "StatisticManager";
    /**
     * Prefixed to most debug messages, which are all logged under the shared "STATISTICS_TAG" tag
     * so that one filter shows them together.
     */
    private final String SECOND_TAG = "StatisticConfigure";
    /**
     * 缓存这么多打点上传
     */
    public final int SAVE_COUNT = 50;

    /**
     * Set in init and used afterwards for preferences, resources, external file directories and
     * the upload TransferUtility, so calls made before init have no context to work with.
     */
    private Application application;
    /**
     * Only needed during init to read the version code and label resource; init sets it back to
     * null once both are taken.
     */
    private PackageInfo pi;
    /**
     * Created when the class loads, so getInstance never returns null, but the instance is
     * unusable until init has been called.
     */
    private static StatisticManager instance = new StatisticManager();
    /**
     * Null until init; reportRecord, reportrecords and upload check it and do nothing at all while
     * it is null.
     */
    private StatisticModel statisticModel;
    private Gson gson;
    private String versionCode;
    /**
     * Holds three kinds of rows: pending event reports keyed by report_date, buffered Bluetooth
     * connection steps, and buffered direct-link connection steps.
     */
    private StatisticsDBHelper statisticsDBHelper;
    /**
     * 15 * 60 * 1000 = 900000 ms, the delay between passes of the retry loop in myTimerRun.
     */
    public final long GET_FAIL_TIME = 15 * 60 * 1000;
    /**
     * 2 * 60 * 1000 + 30 * 1000 = 150000 ms, two and a half minutes; a log upload still running
     * after this long is reported to the listener as failed.
     */
    public final long MAX_WAIT_TIME = 2 * 60 * 1000 + 30 * 1000;
    /**
     * 是否要进行数据上报
     */
    private boolean isCollect = true;
    /**
     * Application label read in init; also used to name the log directories, for example appname +
     * "Log" for the app's own log folder.
     */
    private String appname;
    /**
     * Format number sent inside InitDeviceBean on device registration, separate from
     * formatVersion, which goes into each event body.
     */
    private int formatVersion_info;
    /**
     * Static timestamps behind the throttle in beginUpload; old_time stays 0 until the first
     * accepted call.
     */
    private static long old_time = 0;
    private static long new_time = 0;
    /**
     * Timeout ticker for the current log upload; replaced on every upload attempt and cancelled on
     * each terminal outcome.
     */
    private Timer updateLogTimeoutTimer;
    /**
     * 是否已经到达过时间限制了
     */
    private boolean isExcuTimeer;
    /**
     * 是否是累积上传的
     */
    private boolean isCumulation;
    /**
     * Value written as the "formatVersion" field of each event body, as the string "2".
     */
    private int formatVersion;
    /**
     * These two values must match the literal "now" and "delay" types that ReportRecord_now and
     * ReportRecord_delay write into the rows, because rows are queried back by these strings.
     */
    private String report_type_now = "now";
    private String report_type_delay = "delay";
    /**
     * 是否在上报中
     */
    private boolean isruning_reports;
    /**
     * 版本号设置
     */
    public String sdkVersion = "1.1";
    /**
     * Application id passed in through init and sent in InitDeviceBean with every device
     * registration.
     */
    public String mappId = "";
    /**
     * Key in the default SharedPreferences; when it holds a non-empty URL, getLocalUrl uses it in
     * place of the configured statistics address.
     */
    private static final String DEBUG_URL = "debug_url";
    /**
     * Master switch from init; when false, most public entry points return at once, and
     * beginUpload refuses only the "app_crash" log type.
     */
    boolean misOpen;
    /**
     * 两次上传间隔的最短时间
     */
    public long interval_time = 5000;

    /**
     * Number of activities that are started and not yet stopped; a move from 0 to 1 marks
     * foreground and a move from 1 to 0 marks background.
     */
    private int activityCount;

    /**
     * Built with the no-argument Handler constructor, so it posts to the Looper of whichever
     * thread first loads this class.
     */
    private Handler TimerHandler = new Handler();


    //执行接口的循环
    private Runnable myTimerRun = new Runnable() {
        // Each run retries stored reports and then schedules itself again GET_FAIL_TIME later;
        // init posts the first run 10 seconds after startup.
        @Override
        public void run() {
            try {
                // Exceptions are caught here so a failed pass cannot stop the next postDelayed
                // from being scheduled.
                getFaliReport();
            } catch (Exception e) {
                e.printStackTrace();

            }
            //延时15分钟后继续执行
            TimerHandler.postDelayed(myTimerRun, GET_FAIL_TIME);
        }
    };


    /**
     * Private so that the static instance stays the only one.
     */
    private StatisticManager() {

    }


    /**
     * Drops both buffered step tables; called when a new connection attempt starts so earlier
     * steps do not end up in the next summary event.
     */
    private void clearCacheModel() {
        if (statisticsDBHelper != null) {
            statisticsDBHelper.removeUploadModel();
            statisticsDBHelper.removeDirectModel();
        }
    }


    /**
     * 初始化
     */
    public void init(Application application, String mappId, boolean misOpen) {
        // The order matters: the database helper is created before the retry loop is posted, and
        // the model and Gson exist before onAppStart, initAppByDevices and getFailUploadModel use
        // them.
        this.misOpen = misOpen;
        this.mappId = mappId;
        statisticsDBHelper = new StatisticsDBHelper(DBHelper.me(application));
        //启动定时器，获取状态等
        TimerHandler.postDelayed(myTimerRun, 10 * 1000);
        this.application = application;
        statisticModel = new StatisticModel(application);
        gson = new Gson();
        PackageManager manager = application.getPackageManager();

        try {
            // Asked with flags value 1; afterwards only versionCode and applicationInfo.labelRes
            // are read from the result.
            pi = manager.getPackageInfo(application.getPackageName(), 1);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        formatVersion_info = 1;
        formatVersion = 2;
        // Kept as a string because it is sent as text inside InitDeviceBean.
        versionCode = pi.versionCode + "";
        int stringId = pi.applicationInfo.labelRes;
        pi = null;
        // The label resource id from applicationInfo is resolved to the visible application name
        // used in requests and directory names.
        appname = application.getResources().getString(stringId);
        // The UUID is stored in config data under "UUID_KEY" and names this install in every
        // request and event body.
        String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
        // With no stored UUID this is treated as a first launch: a new UUID from
        // ToolUtils.randomHexString(16) is saved and no OPEN_APP event is sent; later launches
        // take the else branch and report OPEN_APP.
        if (uuid.equals("")) {
            uuid = ToolUtils.randomHexString(16);
            ToolUtils.WriteConfigData(application, "UUID_KEY", uuid);
        } else {
            // Runs before initAppByDevices, so whether OPEN_APP is accepted depends on the collect
            // flag and level list saved by an earlier session.
            onAppStart();
        }
        // Registers the device or refreshes its settings, but only when the stored settings have
        // expired.
        initAppByDevices();
        // Called once at startup so that connection steps left over from a killed process are
        // reported as failures.
        getFailUploadModel();

        // Hooks activity start and stop so foreground and background events are sent without help
        // from the host app.
        registerActivityLifecycleCallbacks();

    }

    /**
     * Module rows that are still stored at startup mean a connection attempt never reached its
     * success or failure event. Adding an ERROR step with module "appKill" falls into the else
     * branch of AddModule or AddMoudle_Direct, which sends a BLEConnectFail or DirectLinkFail
     * event carrying all stored steps and then clears that table.
     */
    private void getFailUploadModel() {
        if (!misOpen) {
            return;
        }
        //获取上传失败的连接蓝牙模组.
        List<BLEConnectModel> bleConnectModels = statisticsDBHelper.queryAllModelData();
        if (bleConnectModels != null && bleConnectModels.size() > 0) {
            //当前数据库中有存储数据
            BLEConnectModel bleConnectModel = new BLEConnectModel();
            bleConnectModel.setLevel("ERROR");
            bleConnectModel.setModule("appKill");
            bleConnectModel.setPayload(ToolUtils.getNowTime());
            AddModule(bleConnectModel);

        }
        // Direct-link connection steps stored by AddMoudle_Direct during an earlier run.
        List<ActionMoudleBean> actionMoudleBeans = statisticsDBHelper.queryAllDirectModelData();
        if (actionMoudleBeans != null && actionMoudleBeans.size() > 0) {
            //当前数据库中有存储数据
            ActionMoudleBean actionMoudleBean = new ActionMoudleBean();
            actionMoudleBean.setLevel("ERROR");
            actionMoudleBean.setModule("appKill");
            actionMoudleBean.setPayload(ToolUtils.getNowTime());
            AddMoudle_Direct(actionMoudleBean);

        }

    }


    /**
     * 获取当前获取的单例
     */
    public static StatisticManager getInstance() {
        // Returns the eager instance; the caller still has to call init once before reporting.
        return instance;
    }


    /**
     * 初始化应用
     */
    public void initAppByDevices() {
        // Contacts the server only when ToolUtils.isExpire says the saved settings are out of
        // date. onError does nothing, so isCollect and the saved level list keep their earlier
        // values (isCollect starts as true).
        try {
            String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
            LogUtils.d("STATISTICS_TAG", SECOND_TAG + "uuid" + "uuid=" + uuid);
            // With unexpired settings this method does nothing and the levels saved before stay in
            // force.
            boolean isOverTime = ToolUtils.isExpire(application);
            if (!isOverTime) {
                LogUtils.d("STATISTICS_TAG", SECOND_TAG + "initAppByDevices  还没过期不用执行");
            } else {
                // Registration body: platform, version code, app name, OS release, device model,
                // UUID, formatVersion_info, sdkVersion and mappId.
                String json = gson.toJson(new InitDeviceBean("android", versionCode, appname,
                        Build.VERSION.RELEASE, Build.MODEL, uuid, formatVersion_info, sdkVersion, mappId));
                LogUtils.d("STATISTICS_TAG", SECOND_TAG + "json" + "json=" + json);
                statisticModel.initDevice(getLocalUrl(), appname,json, uuid, new OnUpDeviceListener() {
                    @Override
                    public void onSuccess(DeviceBackData deviceBack) {
                        try {
                            // A reply counts as good only when it is non-null and its message text
                            // contains "success"; any other reply is ignored.
                            if (deviceBack != null && deviceBack.getMessage() != null && deviceBack.getMessage().contains("success")) {
                                DeviceBackData.ApiBean.DataBean dataBean = deviceBack.getApi().getData();
                                if (dataBean != null) {
                                    // Only the value 1 turns collection on; any other value makes
                                    // ReportRecord_now and ReportRecord_delay drop every event.
                                    isCollect = dataBean.getXZentaliaCollect() == 1;
                                    // Saves the returned settings through ToolUtils.SaveAwsMsg.
                                    ToolUtils.SaveAwsMsg(application, deviceBack.getApi().getData());
                                    if (dataBean.getAppLevel() != null) {
                                        // appLevel arrives as a JSON array string, for example
                                        // ["ERROR","INFO"], and becomes the list of levels that
                                        // the report methods accept; an event of any other level
                                        // is dropped.
                                        List<String> levels= gson.fromJson(dataBean.getAppLevel(), new TypeToken<List<String>>() {
                                        }.getType());
                                        LogUtils.d("STATISTICS_TAG", SECOND_TAG + "dataBean.getAppLevel()=" + dataBean.getAppLevel());
                                        ToolUtils.setNeedLoadLevel(application,levels);
                                    } else {
                                        LogUtils.d("STATISTICS_TAG", SECOND_TAG + "云端没有返回applevel");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any parse or null error in the reply is logged and swallowed,
                            // leaving the earlier settings in place.
                            LogUtils.e("STATISTICS_TAG", SECOND_TAG + "e=" + e);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Chooses the device info address: a non-empty debug URL saved by setSwitchDebug wins, and
     * otherwise AppConfig.statisticsUrl + "/datav2/app/device/info" is used.
     */
    private String getLocalUrl() {
        String url = "";

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        if (preferences != null && preferences.contains(DEBUG_URL)) {
            url = preferences.getString(DEBUG_URL, "");
        }
        if (TextUtils.isEmpty(url)) {
            url = AppConfig.statisticsUrl + "/datav2/app/device/info";
        }
        return url;
    }

    /**
     * 检查失败的消息,并处理本地的打点回传
     */
    public void getFaliReport() {
        // Called from the 15 minute loop. "now" rows are events whose immediate send failed, so
        // any count of them is resent, while "delay" rows are resent only once SAVE_COUNT (50)
        // have built up.
        if (!misOpen) {
            return;
        }
        LogUtils.d("STATISTICS_TAG", SECOND_TAG + "getFaliReport");
        /**
         * 上传错误的回传
         **/
        List<LocalEventData> nows = statisticsDBHelper.queryAllLocalEventData(report_type_now);
        List<LocalEventData> delays = statisticsDBHelper.queryAllLocalEventData(report_type_delay);
        if (nows.size() > 0) {
            // isFromFail is true here, so these rows are deleted even if the resend fails, and a
            // failed batch is dropped rather than tried again on the next pass.
            reportrecords(nows, true);
        }
        if (delays.size() >= SAVE_COUNT) {
            reportrecords(delays, true);

        }

    }

    /**
     * Sends all given rows as one batch. isruning_reports blocks ReportRecord_delay from starting
     * a second batch while this one is in flight. On success each row is deleted by its
     * report_date key, and an expiry reply refreshes settings through reGetAwsMsg.
     */
    public void reportrecords(List<LocalEventData> reports, boolean isFromFail) {
        isruning_reports = true;
        List<String> contents = getSaveJsonsByLocalEvent(reports);
        if (statisticModel != null) {
            statisticModel.reportEvents(contents, new OnUpEventsListener() {
                @Override
                public void onSuccess(EventBackData backData) {
                    LogUtils.d("STATISTICS_TAG", SECOND_TAG + " success");
                    // Deletes by report_date, the millisecond timestamp string set when each row
                    // was built.
                    for (LocalEventData localEventData : reports) {
                        statisticsDBHelper.removeLocalEventData(localEventData.getReport_date());
                    }
                    isruning_reports = false;
                }

                @Override
                public void onError(String errorMsg) {
                    LogUtils.d("STATISTICS_TAG", SECOND_TAG + "errorMsg=" + errorMsg);
                    isruning_reports = false;
                    // When the batch came from a normal delay trigger (isFromFail false), failed
                    // rows stay stored for the next retry pass.
                    if (isFromFail) {
                        for (LocalEventData localEventData : reports) {
                            LogUtils.d("KKLLKKL", "localEventData.getReport_date()2=" + localEventData.getReport_date() + "content2=" + localEventData.getReport_content());
                            statisticsDBHelper.removeLocalEventData(localEventData.getReport_date());
                        }
                    }
                }

                @Override
                public void onExpire(List<String> contents) {
                    reGetAwsMsg(contents);
                    isruning_reports = false;
                }
            });
        }
    }

    /**
     * 通过数据库实体获取对应的json组
     */
    private List<String> getSaveJsonsByLocalEvent(List<LocalEventData> systemJsonDBS) {
        // Keeps the rows' order, so contents[i] is the JSON body of reports[i].
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < systemJsonDBS.size(); i++) {
            strings.add(systemJsonDBS.get(i).getReport_content());
        }
        return strings;
    }


    /**
     * 将邮件信息转换为S3上传的元数据，解析失败时返回null
     */
    private ObjectMetadata convertEmailMsg(UpLoadMessage upLoadMessage, String confirmationID, String conntents) {
        try {
            Map<String, String> userMetadata = new HashMap<>();
            ObjectMetadata metadata = new ObjectMetadata();
            // Index errors from a shorter S3Metadata list are not caught here and propagate to the
            // catch in upload.
            String IDname = upLoadMessage.getApi().getData().getS3Metadata().get(0);
            String Emailname = upLoadMessage.getApi().getData().getS3Metadata().get(1);
            String RespClientname = upLoadMessage.getApi().getData().getS3Metadata().get(2);
            // Removes every "json=" marker so the rest parses as EmailMsg JSON.
            conntents = conntents.replace("json=", "");
            EmailMsg emailMsgSend = gson.fromJson(conntents, EmailMsg.class);
            for (int i = 0; i < emailMsgSend.getParameter().size(); i++) {
                EmailMsg.ParameterBean dataDTO = emailMsgSend.getParameter().get(i);
                // Rebuilt on each loop pass but only used when the parameter is "content".
                String templateStr = "ConfirmationID:" + confirmationID + "\n\n";
                if (dataDTO.getName().equals("content")) {
                    String templateStr2 = dataDTO.getValue() + "\n\n";
                    StringBuilder sb = new StringBuilder();
                    sb.append(templateStr);
                    sb.append(templateStr2);
                    sb.append("\n");
                    sb.append("DownloadUri:");
                    // Literal marker text placed in the content after "DownloadUri:"; this method
                    // does not fill in an address.
                    sb.append("|downloadUrl|");
                    String sb1 = sb.toString();
                    byte[] nameContentBytes = sb1.getBytes();
                    String encode2 = Base64.encodeToString(nameContentBytes, Base64.NO_WRAP);
                    userMetadata.put(IDname, encode2);
                }
                if (dataDTO.getName().equals("subject")) {
                    String encode2 = Base64.encodeToString(dataDTO.getValue().getBytes(), Base64.NO_WRAP);
                    userMetadata.put(Emailname, encode2);

                }
                if (dataDTO.getName().equals("recipients")) {
                    // An empty recipients value adds no recipients key to the metadata.
                    if (!dataDTO.getValue().equals("")) {
                        String encode2 = Base64.encodeToString(dataDTO.getValue().getBytes(), Base64.NO_WRAP);
                        userMetadata.put(RespClientname, encode2);
                    }
                }
            }
            metadata.setUserMetadata(userMetadata);
            return metadata;
        } catch (JsonSyntaxException e) {
            StatisticsLog.i("转换失败 e=" + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通知热点连接相关的观察者
     */
    public void notifyDirectLink(MessageStatistic messageStatistic) {
        // Passes the message to every observer registered in StatisticObservable, such as the
        // direct-link observers added by AddMoudle_Direct.
        StatisticObservable.me().notify(messageStatistic);
    }

    /**
     * 添加模组打点回传
     */
    public void AddModule(BLEConnectModel bleConnectModel) {
        // Every step is stored before its module name is checked, so even the control steps such
        // as startSearch appear in the later summary payload.
        if (!misOpen) {
            return;
        }
        statisticsDBHelper.addUploadModel(bleConnectModel);
        // startSearch begins a new attempt: it clears both step tables and all observers, then
        // registers a fresh BLEObserver.
        if (bleConnectModel.getModule().equals("startSearch")) {
            //开始搜索，清除所有缓存。建立监听。
            clearCacheModel();
            removeAllObservable();
            startConnectBLE();
        } else if (bleConnectModel.getModule().equals("cancelBLEConnect")) {
            removeAllObservable();
        } else if (bleConnectModel.getModule().equals("version")) {
            try {
                // The payload is parsed as a JSON object; a missing or null "version" field stores
                // "", and bad JSON is logged with nothing stored.
                JSONObject detailData = new JSONObject(bleConnectModel.getPayload() + "");
                String version = (!detailData.isNull("version")) ? detailData.getString("version") : "";
                ToolUtils.setBLEVersion(application, version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            //如果是错误的整个进程就应该结束了
            if (bleConnectModel.getLevel().equals("ERROR")) {
                ReportRecord_now("ERROR", "BLEConnectFail", null);
            }
        }


    }

    /**
     * 延迟打点上报，先存入本地数据库，累积到一定数量后批量上报
     */
    public void ReportRecord_delay(String level, String action, Map<String, String> payload) {
        // Drops the event when the switch is off, collection is off, no level list has been saved
        // yet (null), or the level is not in the list. Otherwise it stores the event as a "delay"
        // row and sends all delay rows as one batch once there are at least SAVE_COUNT.
        if (!misOpen) {
            return;
        }
        try {
            String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
            if (!isCollect) {
                return;
            }
            List<String> levels = ToolUtils.getNeedLoadLevel(application);
            if (levels == null) {
                return;
            }
            if (!levels.contains(level)) {
                return;
            }
            // Marks the most recent event as delayed, so an expiry refresh in reGetAwsMsg resends
            // delay rows rather than now rows.
            isCumulation = true;
            LocalEventData localEventData = new LocalEventData();
            // Delay bodies carry formatVersion, uuid, origin, currentTime, action and optional
            // data, and unlike ReportRecord_now they have no level or module field.
            Map conntentMap = new HashMap();
            conntentMap.put("formatVersion", formatVersion + "");
            conntentMap.put("uuid", uuid);
            conntentMap.put("origin", "android");
            conntentMap.put("currentTime", ToolUtils.getNowTime());
            conntentMap.put("action", action);
            if (payload != null) {
                conntentMap.put("data", payload);
            }
            String report_content = gson.toJson(conntentMap);
            localEventData.setReport_content(report_content);
            localEventData.setReport_type("delay");
            // The millisecond timestamp doubles as the row key used by removeLocalEventData, so
            // two rows made in the same millisecond share a key.
            localEventData.setReport_date(System.currentTimeMillis() + "");
            statisticsDBHelper.addLocalEventData(localEventData);
            // While a batch is in flight the row is only stored; it goes out with a later batch or
            // with the 15 minute retry loop.
            if (!isruning_reports) {
                List<LocalEventData> delays = statisticsDBHelper.queryAllLocalEventData("delay");
                if (delays.size() >= SAVE_COUNT) {
                    reportrecords(delays, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one of three body shapes (Bluetooth summary, direct-link summary, or plain event) and
     * sends it at once; the row is stored only if sending fails. Dropped without error under the
     * same switch, collection and level checks as ReportRecord_delay.
     */
    public void ReportRecord_now(String level, String action, Map<String, Object> payload) {
        if (!misOpen) {
            return;
        }
        try {

            if (!isCollect) {
                return;
            }
            List<String> levels = ToolUtils.getNeedLoadLevel(application);
            if (levels == null) {
                return;
            }
            if (!levels.contains(level)) {
                return;
            }
            LocalEventData localEventData = new LocalEventData();
            // Marks the latest event as immediate, so an expiry refresh resends now rows.
            isCumulation = false;
            Map conntentMap = new HashMap();
            conntentMap.put("formatVersion", formatVersion + "");
            String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
            conntentMap.put("uuid", uuid);
            conntentMap.put("origin", "android");
            conntentMap.put("currentTime", ToolUtils.getNowTime());
            conntentMap.put("action", action);
            conntentMap.put("level", level);
            // Connection summary: data holds every buffered step and the device's version, module
            // is the last stored step, and the level is raised to WARNING if any buffered step was
            // WARNING. The Bluetooth step table is cleared afterwards so the next attempt starts
            // empty.
            if (action.equals("BLEConnectSuccess") || action.equals("BLEConnectFail")) {
                List<BLEConnectModel> bleConnectModels = statisticsDBHelper.queryAllModelData();
                List<String> levels_ble = statisticsDBHelper.queryAllModelLevel();
                Map dataMap = new HashMap();
                dataMap.put("payload", bleConnectModels);
                dataMap.put("destVersion", ToolUtils.getBLEVersion(application));
                //获取最后的一道module
                String lastModule = statisticsDBHelper.queryLastModule();
                if (levels_ble.contains("WARNING")) {
                    conntentMap.put("level", "WARNING");
                }
                conntentMap.put("module", lastModule);
                conntentMap.put("deviceUid", ToolUtils.getNowOptionDevice(application));
                conntentMap.put("data", dataMap);
                statisticsDBHelper.removeUploadModel();
            } else if (action.equals("DirectLinkSuccess") || action.equals("DirectLinkFail")) {
                //取消所有观察者
                removeAllObservable();
                List<ActionMoudleBean> actionMoudleBeans = statisticsDBHelper.queryAllDirectModelData();
                Map dataMap = new HashMap();
                dataMap.put("payload", actionMoudleBeans);
                dataMap.put("destVersion", ToolUtils.getDirectVersion(application));
                //获取最后的一道module
                String lastModule = statisticsDBHelper.queryLastModule();
                conntentMap.put("module", lastModule);
                conntentMap.put("deviceUid", ToolUtils.getNowOptionDevice(application));
                conntentMap.put("data", dataMap);
                // Clears the direct-link step table after it is copied into the body, so each step
                // is reported once.
                statisticsDBHelper.removeDirectModel();
            } else {
                //普通数据上报
                conntentMap.put("module", "");
                // A "deviceID" entry in the payload becomes deviceUid, as startPlayMusic supplies;
                // without one deviceUid is sent as "".
                if (payload != null) {
                    conntentMap.put("data", payload);
                    if (payload.containsKey("deviceID")) {
                        conntentMap.put("deviceUid", payload.get("deviceID") + "");
                    } else {
                        conntentMap.put("deviceUid", "");
                    }
                } else {
                    conntentMap.put("deviceUid", "");
                }
            }

            String report_content = gson.toJson(conntentMap);
            localEventData.setReport_content(report_content);
            localEventData.setReport_type("now");
            localEventData.setReport_date(System.currentTimeMillis() + "");
            // No row is written before sending; reportRecord stores the event only in its onError
            // path.
            reportRecord(localEventData);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 设置当前操作的设备
     */
    public void SetNowOptionDevice(String deviceUid) {
        // Saves the device that later connection summary events report as deviceUid.
        if (!misOpen) {
            return;
        }
        ToolUtils.setNowOptionDevice(application, deviceUid);
    }


    /**
     * 重新获取AWS相关信息，并上报数据
     */
    public void reGetAwsMsg(Object cause) {
        // Unlike initAppByDevices this always contacts the server, whatever the expiry state;
        // cause is not read. After a good reply it resends by the type of the latest event: all
        // delay rows if it was delayed, otherwise the now rows, sent as a batch when there are
        // several and singly when there is one.
        try {
            String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
            String json = gson.toJson(new InitDeviceBean("android", versionCode, appname,
                    Build.VERSION.RELEASE, Build.MODEL, uuid, formatVersion_info, sdkVersion, mappId));
            statisticModel.initDevice(getLocalUrl(), appname,json, uuid, new OnUpDeviceListener() {
                @Override
                public void onSuccess(DeviceBackData deviceBack) {
                    try {
                        if (deviceBack != null && deviceBack.getMessage() != null && deviceBack.getMessage().contains("success")) {
                            DeviceBackData.ApiBean.DataBean dataBean = deviceBack.getApi().getData();
                            if (dataBean != null) {
                                isCollect = dataBean.getXZentaliaCollect() == 1;
                                ToolUtils.SaveAwsMsg(application, deviceBack.getApi().getData());
                                if (isCumulation) {
                                    //取出来所有的延迟上报的数据
                                    List<LocalEventData> localEventDatas = statisticsDBHelper.queryAllLocalEventData(report_type_delay);
                                    reportrecords(localEventDatas, false);
                                } else {
                                    List<LocalEventData> localEventDatas = statisticsDBHelper.queryAllLocalEventData(report_type_now);
                                    // With zero stored now rows nothing is sent.
                                    if (localEventDatas.size() > 1) {
                                        reportrecords(localEventDatas, false);
                                    } else if (localEventDatas.size() == 1) {
                                        reportRecord(localEventDatas.get(0));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errorMsg) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }


    }

    /**
     * 上报当前打点数据，失败时将数据加入本地数据库
     */
    private void reportRecord(LocalEventData localEventData) {

        // On success the row with this report_date is deleted, which does nothing if it was never
        // stored. On error the event is stored as a now row for the retry loop. On expiry settings
        // are refreshed through reGetAwsMsg.
        if (statisticModel != null) {
            statisticModel.reportEvent(localEventData.getReport_content(), new OnUpEventListener() {


                @Override
                public void onSuccess(EventBackData backData) {
                    statisticsDBHelper.removeLocalEventData(localEventData.getReport_date());
                    LogUtils.d("STATISTICS_TAG", SECOND_TAG + " success");
                }

                @Override
                public void onError(String errorMsg) {
                    //添加本地数据，进行失败回传
                    statisticsDBHelper.addLocalEventData(localEventData);
                    LogUtils.d("STATISTICS_TAG", SECOND_TAG + " error");
                }

                @Override
                public void onExpire(String errorMsg) {
                    reGetAwsMsg(errorMsg);
                }
            });
        }


    }

    /**
     * 热点连接模组打点数据添加
     */
    public void AddMoudle_Direct(ActionMoudleBean actionMoudleBean) {
        // Same pattern as AddModule for direct-link attempts: each step is stored first, then
        // startConnectDirect resets the tables and registers the foreground/background observer,
        // and connectAP adds the DirectLinkObserver.
        if (!misOpen) {
            return;
        }
        statisticsDBHelper.addDirectModel(actionMoudleBean);
        if (actionMoudleBean.getModule().equals("startConnectDirect")) {
            //移除所有可观察者
            removeAllObservable();
            clearCacheModel();
            startConnectDirect();
        } else if (actionMoudleBean.getModule().equals("connectAP")) {
            //当发起了连接ap热点后.后续的操作不需要添加的
            startDirectLink();
        } else if (actionMoudleBean.getModule().equals("cancelConnectDirect")) {
            //移除所有可观察者
            removeAllObservable();

        } else if (actionMoudleBean.getModule().equals("version")) {
            try {
                // Parsed like the Bluetooth version step, but saved through setDirectVersion and
                // later sent as destVersion in direct-link summaries.
                JSONObject detailData = new JSONObject(actionMoudleBean.getPayload() + "");
                String version = (!detailData.isNull("version")) ? detailData.getString("version") : "";
                ToolUtils.setDirectVersion(application, version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            //如果是错误的整个进程就应该结束了
            if (actionMoudleBean.getLevel().equals("ERROR")) {
                ReportRecord_now("ERROR", "DirectLinkFail", null);
            }
        }

    }

    /**
     * 开始监听蓝牙连接
     */
    private void startConnectBLE() {
        // Registered under "BLECONNECT"; removeAllObservable removes it together with every other
        // observer.
        StatisticObservable.me().add("BLECONNECT", new BLEObserver());
    }

    /**
     * 开始监听热点连接
     */
    private void startConnectDirect() {
        // Receives the DIRECTLINK_FORE and DIRECTLINK_BACK messages that onAppStart and onAppStop
        // send.
        StatisticObservable.me().add("DIRECTLINK_FORE_OR_BACK", new DirectLinkForeOrBackObserver());
    }

    public void startDirectLink() {
        //这里可以去添加 可观察者了
        StatisticObservable.me().add("DIRECTLINK", new DirectLinkObserver());

    }

    /**
     * 音乐服务播放打点
     */
    public void startPlayMusic(MusicServiceBean musicServiceBean) {
        // Sent as an INFO event; its "deviceID" entry makes ReportRecord_now fill in deviceUid.
        // There is no switch check here because ReportRecord_now does it.
        Map map = new HashMap();
        map.put("isLogin", musicServiceBean.getIsLogin());
        map.put("deviceID", musicServiceBean.getDeviceUid());
        map.put("userID", musicServiceBean.getUserId());
        map.put("version", musicServiceBean.getVersion());
        map.put("source", musicServiceBean.getSource());
        ReportRecord_now("INFO", ReportActionType.MUSIC_SERVICE, map);
    }

    /**
     * 移除观察者
     */
    public void removeAllObservable() {
        // Clears every observer key at once, which is why each new attempt registers its observers
        // again.
        StatisticObservable.me().removeAll();
    }


    /**
     * 上传相关处理
     *
     * @param retryingStatus      重试状态 0 不处理 ，1 重试
     */
    public synchronized void upload(String filebasePath, UploadLogData uploadLogData, OnUpLoadLogListener onUpLoadLogListener, int retryingStatus) {
        // Fetches temporary upload credentials and the target bucket, then sends the zip at
        // uploadLogData's path. A first transfer failure calls this method again with
        // retryingStatus 1, which fetches fresh credentials; a second failure is final.
        // Synchronized so attempts from the zip thread and from transfer callbacks start one at a
        // time.
        String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
        if (statisticModel != null) {
            if (appname == null)
                appname = "unknow";
            statisticModel.getUpMessage(appname, uploadLogData.getUpload_params(), uuid, new OnGetUpLoadMessageListener() {
                @Override
                public void onSuccess(UpLoadMessage upLoadMessage) {
                    // A null reply or one without an api part ends here without calling the
                    // listener.
                    if (upLoadMessage != null && upLoadMessage.getApi() != null) {
                        final long start_time = System.currentTimeMillis();
                        // A retry's timer replaces the first attempt's, which must not fire later.
                        if (updateLogTimeoutTimer != null) {
                            updateLogTimeoutTimer.cancel();
                        }
                        updateLogTimeoutTimer = new Timer();
                        isExcuTimeer = false;
                        // Ticks every 1000 ms after a first delay of 1000 ms; once more than
                        // MAX_WAIT_TIME has passed it reports a timeout and sets isExcuTimeer, so
                        // a later COMPLETED state does not also report success.
                        updateLogTimeoutTimer.schedule(new TimerTask() {
                            public void run() {
                                long time = System.currentTimeMillis() - start_time;
                                if (time > MAX_WAIT_TIME) {
                                    isExcuTimeer = true;
                                    if (onUpLoadLogListener != null)
                                        onUpLoadLogListener.onFaile(new Exception("超时了"));
                                    StatisticsLog.i("超时了");
                                    if (updateLogTimeoutTimer != null) {
                                        updateLogTimeoutTimer.cancel();
                                    }
                                }

                            }
                        }, 1000, 1000);

                        try {
                            // Session credentials built from the id, cert and token in the reply;
                            // they apply only to this upload.
                            BasicSessionCredentials awsCredentials = new BasicSessionCredentials(upLoadMessage.getApi().getData().getId(), upLoadMessage.getApi().getData().getCert(), upLoadMessage.getApi().getData().getToken());

                            AmazonS3Client s3Client = new AmazonS3Client(awsCredentials, Region.getRegion(upLoadMessage.getApi().getData().getBucketRegion()));
                            // The upload goes to the statistics service's address of the settings.
                            s3Client.setEndpoint(AppConfig.statisticsUrl);
                            // Path-style access puts the bucket name in the request path instead
                            // of the host name, so requests go to the configured address as it is.
                            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
                            TransferUtility transferUtility = TransferUtility.builder().s3Client(s3Client).context(application).build();
                            File file = new File(uploadLogData.getUpload_file_path());
                            if (onUpLoadLogListener != null) {
                                onUpLoadLogListener.onInfo("----file.exists()----" + file.exists());
                                onUpLoadLogListener.onInfo("----getUpload_file_path----" + uploadLogData.getUpload_file_path());
                            }
                            // The parameters that beginUpload stored as JSON, read back for
                            // confirmationID and EMAIL_MSG.
                            Map<String, String> upParams = gson.fromJson(uploadLogData.getUpload_params(), new TypeToken<Map<String, String>>() {
                            }.getType());
                            // A missing file is reported to the listener and as a result "0"
                            // upload event with size 0, and the timeout ticker stops.
                            if (!file.exists() || !file.isFile()) {
                                if (onUpLoadLogListener != null) {
                                    onUpLoadLogListener.onFaile(new Exception("log文件找不到"));
                                }
                                long logupload_time = System.currentTimeMillis() - start_time;
                                reportUploadLogs("0", upLoadMessage.getApi().getData().getFileKey(), upParams.get("confirmationID"), logupload_time, 0);
                                if (updateLogTimeoutTimer != null) {
                                    updateLogTimeoutTimer.cancel();
                                }
                                return;
                            }
                            LogUtils.e("STATISTICS_TAG", "StatisticConfigure----getUpload_file_path----" + uploadLogData.getUpload_file_path());
                            TransferObserver mTransferObserver;
                            //首次上传且带有邮件信息时，附加邮件元数据
                            if (upParams.get("EMAIL_MSG") == null || retryingStatus == 1) {
                                mTransferObserver = transferUtility.upload(upLoadMessage.getApi().getData().getBucketName(), upLoadMessage.getApi().getData().getFileKey(), file);
                            } else {
                                try {
                                    ObjectMetadata objectMetadata = convertEmailMsg(upLoadMessage, upParams.get("confirmationID"), upParams.get("EMAIL_MSG"));
                                    mTransferObserver = transferUtility.upload(upLoadMessage.getApi().getData().getBucketName(), upLoadMessage.getApi().getData().getFileKey(), file, objectMetadata);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (onUpLoadLogListener != null) {
                                        onUpLoadLogListener.onFaile(new Exception("邮件内容格式有问题"));
                                    }
                                    mTransferObserver = transferUtility.upload(upLoadMessage.getApi().getData().getBucketName(), upLoadMessage.getApi().getData().getFileKey(), file);
                                }
                            }
                            LogUtils.e("STATISTICS_TAG", "StatisticConfigure----file----" + uploadLogData.getUpload_file_path());
                            mTransferObserver.setTransferListener(new TransferListener() {
                                @Override
                                public void onStateChanged(int id, TransferState state) {

                                    LogUtils.e("STATISTICS_TAG", "StatisticConfigure--onStateChanged---state--" + state);
                                    if (onUpLoadLogListener != null) {
                                        onUpLoadLogListener.onInfo("--onStateChanged---state--" + state);
                                    }
                                    // On completion this reports result "1" with the elapsed time
                                    // and size, deletes the app log folder and the working folder
                                    // passed in as filebasePath, and gives the listener
                                    // confirmationID and downloadUrl unless the timeout already
                                    // fired.
                                    if (TransferState.COMPLETED == state) {
                                        long logupload_time = System.currentTimeMillis() - start_time;
                                        reportUploadLogs("1", upLoadMessage.getApi().getData().getFileKey(), upParams.get("confirmationID"), logupload_time, file.length());
                                        FileUtils.deleteFile(getAppLogDirPath(appname + "Log"));
                                        FileUtils.deleteFile(filebasePath);
                                        Map uploadShareParams = new HashMap();
                                        uploadShareParams.put("confirmationID", "" + upParams.get("confirmationID"));
                                        uploadShareParams.put("downloadUrl", upLoadMessage.getApi().getData().getDownloadUrl());
                                        if (onUpLoadLogListener != null && !isExcuTimeer) {
                                            onUpLoadLogListener.onSuccess(uploadShareParams);
                                        }
                                        if (updateLogTimeoutTimer != null) {
                                            updateLogTimeoutTimer.cancel();
                                        }
                                    } else if (TransferState.FAILED == state) {
                                        // The retry starts a new call with its own credentials,
                                        // timer and listener on the new transfer; this call's
                                        // timer is cancelled when the retry installs its own.
                                        if (retryingStatus != 1) {
                                            //失败后重试一次
                                            upload(filebasePath, uploadLogData, onUpLoadLogListener, 1);
                                        } else {
                                            if (onUpLoadLogListener != null) {
                                                onUpLoadLogListener.onFaile(new Exception("log文件上传失败failed"));
                                                long logupload_time = System.currentTimeMillis() - start_time;
                                                reportUploadLogs("0", upLoadMessage.getApi().getData().getFileKey(), upParams.get("confirmationID"), logupload_time, file.length());
                                                if (updateLogTimeoutTimer != null) {
                                                    updateLogTimeoutTimer.cancel();
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                    if (onUpLoadLogListener != null) {
                                        onUpLoadLogListener.onInfo("log文件bytesTotal=" + bytesTotal + "    bytesCurrent=" + bytesCurrent);
                                    }
                                }

                                @Override
                                public void onError(int id, Exception ex) {
                                    ex.printStackTrace();
                                    if (onUpLoadLogListener != null) {
                                        onUpLoadLogListener.onInfo("上传到s3失败 ex=" + ex);
                                        onUpLoadLogListener.onFaile(ex);
                                    }
                                    if (updateLogTimeoutTimer != null) {
                                        updateLogTimeoutTimer.cancel();
                                    }
                                    long logupload_time = System.currentTimeMillis() - start_time;
                                    reportUploadLogs("0", upLoadMessage.getApi().getData().getFileKey(), upParams.get("confirmationID"), logupload_time, file.length());
                                }
                            });
                        } catch (Exception e) {
                            // Errors while setting up the client or transfer end the attempt
                            // without a retry.
                            e.printStackTrace();
                            if (onUpLoadLogListener != null) {
                                onUpLoadLogListener.onInfo("上传到s3失败 e=" + e);
                                onUpLoadLogListener.onFaile(e);
                            }
                            if (updateLogTimeoutTimer != null) {
                                updateLogTimeoutTimer.cancel();
                            }
                        }
                    }
                }

                @Override
                public void onFaile(Exception exception) {
                    exception.printStackTrace();
                    if (onUpLoadLogListener != null) {
                        onUpLoadLogListener.onInfo("获取上传s3配置失败 e=" + exception);
                        onUpLoadLogListener.onFaile(exception);
                    }
                    if (updateLogTimeoutTimer != null) {
                        updateLogTimeoutTimer.cancel();
                    }
                }
            });
        }
    }

    /**
     * 关闭数据库
     */
    public void closeDB() {
        // Closes the statistics database through the helper; does nothing if init never ran.
        if (statisticsDBHelper != null) {
            statisticsDBHelper.StatisticCloseDB();
        }
    }

    /**
     * 获取到App的日志文件夹路径
     *
     * @param fileName 文件夹名称
     */
    private String getAppLogDirPath(String fileName) {
        // Returns the app's external files folder with the given name, always ending in a
        // separator, for example ".../files/AppLog" becomes ".../files/AppLog/"; returns "" when
        // external storage is unavailable.
        String APPLOGDIR = "";
        File file;

        file = application.getExternalFilesDir(fileName);
        if (file != null) {
            APPLOGDIR = file.getAbsolutePath();
        } else {
            APPLOGDIR = "";
        }
        System.out.println(APPLOGDIR);

        if (TextUtils.isEmpty(APPLOGDIR)) {
            return "";
        } else {
            // Takes the last character of the path, or the whole path when it is one character
            // long, to decide whether a separator must be added.
            String endStr = APPLOGDIR.length() == 1 ? APPLOGDIR : APPLOGDIR.substring(APPLOGDIR.length() - 1);
            if (endStr.contains(File.separator)) {
                return APPLOGDIR;
            } else {
                //没有包含分隔符
                return APPLOGDIR + File.separator;
            }
        }

    }

    /**
     * 上传log回传打点
     */
    private void reportUploadLogs(String result, String fileKey, String confirmationID, long logupload_time, long file_size) {
        // Without a fileKey no event is sent; otherwise it sends an INFO UPLOAD_LOG event. logSize
        // is whole KiB by integer division, for example 5000 bytes gives 4.
        if (fileKey == null) {
            return;
        }
        String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
        Map map = new HashMap();
        map.put("confirmID", confirmationID);
        map.put("duration", logupload_time);
        map.put("logSize", file_size / 1024);
        map.put("uuid", uuid);
        map.put("fileKey", fileKey);
        map.put("result", result);
        ReportRecord_now("INFO", ReportActionType.UPLOAD_LOG, map);
    }

    /**
     * 设置日志回调
     */
    public void setStatisticLogCallBack(StatisticsLog.StatisticsLogCallBack onLogPrint) {
        // Passes the callback to StatisticsLog, which StatisticsLog.i calls in this class feed.
        StatisticsLog.setLogCallback(onLogPrint);
    }

    /**
     * 发送一次日志.用户手动发送一次日志
     */
    public synchronized void beginUpload(Map<String, String> parm, OnUpLoadLogListener onUpLoadLogListener) {
        // Throttle on accepted calls: after a call at t=0 ms, a call at 3000 ms fails and one at
        // 6000 ms goes ahead. Rejected calls do not move old_time, but calls that pass the
        // throttle and then fail a parameter check still do.
        new_time = System.currentTimeMillis();
        if (old_time == 0) {
            old_time = new_time;
        } else {
            if (new_time - old_time < interval_time) {
                //两次时间过短不执行了.
                onUpLoadLogListener.onFaile(new Exception("两次间隔时间过短不执行了"));
                return;
            } else {
                old_time = new_time;
            }
        }
        Log.d("STATISTICS_TAG", "StatisticConfigure开始上传了");
        onUpLoadLogListener.onInfo("开始上传了");
        // Checked only after the throttle, so a null map still sets the time of the last accepted
        // call.
        if (parm == null) {
            onUpLoadLogListener.onFaile(new Exception("上传参数不能为空"));
            return;
        }
        onUpLoadLogListener.onInfo("上传参数params=" + parm);
        if (parm.get("logType") == null) {
            onUpLoadLogListener.onFaile(new Exception("日志类型不能为空"));
            return;
        }
        // With the switch off only crash logs are refused; other log types upload as usual.
        if (!misOpen && parm.get("logType").equals("app_crash")) {
            onUpLoadLogListener.onFaile(new Exception("目前关闭了app_crash日志的上传"));
            return;
        }

        try {
            UploadLogData uploadLogData = new UploadLogData();
            // Adds a random id to the caller's own map: the range is 1 to 65535, for example 32768
            // gives "8000". It becomes the confirmationID in metadata, events and the success
            // result.
            parm.put("confirmationID", Integer.toHexString((int) (Math.random() * 65535 + 1)));
            if (parm.get("FILE_PATH") == null || parm.get("FILE_PATH").equals("")) {
                //文件路径为空
                onUpLoadLogListener.onFaile(new Exception("上传文件路径不能为空！"));
                return;

            } else {
                File file_temp = new File(parm.get("FILE_PATH"));

                // A missing file is not fatal: the reason (path missing or storage permission not
                // granted) is written with PrintLogsUtil into the app log folder, and that folder
                // replaces FILE_PATH so the app's own logs are uploaded instead.
                if (!file_temp.exists()) {
                    String errorMsg = null;
                    if (ContextCompat.checkSelfPermission(application.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                        errorMsg = "传入的文件路径不存在";
                    } else {
                        errorMsg = "用户没有打开读写权限";
                    }
                    if (!TextUtils.isEmpty(errorMsg)) {
                        //这里加一下日志打印
                        PrintLogsUtil.init(application.getApplicationContext(), (getAppLogDirPath(appname + "Log") + "App"));
                        PrintLogsUtil.i("Upload", errorMsg);
                        parm.put("FILE_PATH", getAppLogDirPath(appname + "Log"));
                    }
                }
            }
            // Serialized after confirmationID and any FILE_PATH swap, so upload sees the final
            // values.
            uploadLogData.setUpload_params(gson.toJson(parm));
            // The UUID here comes from the caller's map, not the stored install UUID, and names a
            // level of the working folder.
            String uuid = parm.get("uuid");
            //日志处理的根目录
            String system_encrypt = getAppLogDirPath(appname) +
                    "S3Logs" + File.separator +
                    uuid + File.separator +
                    parm.get("logType") + File.separator +
                    System.currentTimeMillis();
            //最终压缩的文件名称
            String s3LogDir_zip = system_encrypt + File.separator + "zip" + File.separator + "log.zip";
            //待压缩的加密目录
            final String newFilePath = system_encrypt + File.separator + "encrypt" + File.separator;
            //源文件
            String src = newFilePath;
            //是否是崩溃日志上传
            if (parm.get("logType").equals("app_crash")) {
                // Crash logs are copied one level deeper into encrypt/Crash/, but the zip is built
                // from encrypt/, so the Crash folder is kept in the archive.
                src += "Crash" + File.separator;
            }
            //拷贝文件的
            boolean suc = ToolUtils.copy(parm.get("FILE_PATH"), src);
            if (suc) {
                final String s3LogDir_Path = s3LogDir_zip;
                StatisticsAESHelper aesHelper = new StatisticsAESHelper();
                try {
                    // Runs StatisticsAESHelper.encrypt on the copy folder; a failure is reported
                    // to the listener, but zipping and upload still go ahead.
                    aesHelper.encrypt(src);
                } catch (Exception e) {
                    e.printStackTrace();
                    onUpLoadLogListener.onFaile(new Exception("文件加密失败"));
                }
                // Zipping and the upload request run on a new thread so the caller is not blocked
                // while the folder is compressed.
                Runnable runnableTemp = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean suc = ToolUtils.makeZIP(newFilePath, s3LogDir_Path);
                            if (suc) {
                                uploadLogData.setUpload_file_path(s3LogDir_Path);
                                // The app folder is passed as filebasePath and is deleted after a
                                // completed upload, removing the S3Logs working files.
                                upload(getAppLogDirPath(appname), uploadLogData, onUpLoadLogListener, 0);
                            } else {
                                onUpLoadLogListener.onFaile(new Exception("文件压缩失败2"));

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onUpLoadLogListener.onFaile(new Exception("文件压缩失败1"));
                        }
                    }


                };
                new Thread(runnableTemp).start();
            } else {
                onUpLoadLogListener.onFaile(new Exception("文件处理异常"));
            }


        } catch (Exception e) {
            StatisticsLog.i("文件处理异常 e=" + e);
            e.printStackTrace();
        }
    }

    /**
     * 设置是否是调试状态
     */
    public void setSwitchDebug(boolean debugStatus) {
        // Saves or removes the debug address used by getLocalUrl, then calls reGetAwsMsg so the
        // settings come at once from the newly chosen address.
        Log.i(TAG, "setSwitchDebug");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (debugStatus) {
            String url = "https://api-dev.statistics.example/datav2/app/device/info";
            editor.putString(DEBUG_URL, url);
        } else {
            editor.remove(DEBUG_URL);
        }
        editor.apply();
        //重新进行获取信息
        reGetAwsMsg(null);
    }




    private void registerActivityLifecycleCallbacks() {
        // Only activity starts and stops are used; all other lifecycle callbacks are empty.
        if (application != null) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // With activities A then B: A starts (0 to 1, foreground event), B starts (2),
                    // A stops (1, no event), B stops (0, background event).
                    if (activityCount == 0) {
                        onAppForeground();
                    }
                    activityCount++;
                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    activityCount--;
                    if (activityCount == 0 && instance != null) {
                        instance.onAppStop();
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        }
    }

    private void onAppForeground() {
        // Dropped like any INFO event unless the saved level list contains INFO.
        ReportRecord_now("INFO", ReportActionType.FOREGROUND_APP, null);
    }

    private void onAppStart() {
        // Tells the direct-link observers the app is in front, then reports OPEN_APP; called from
        // init only when a UUID already existed.
        MessageStatistic messageStatistic = new MessageStatistic();
        messageStatistic.setType("DIRECTLINK_FORE");
        notifyDirectLink(messageStatistic);
        ReportRecord_now("INFO", ReportActionType.OPEN_APP, null);
    }


    private void onAppStop() {
        // Sent when the last started activity stops: tells direct-link observers the app went to
        // the background, then reports BACKGROUND_APP.
        MessageStatistic messageStatistic = new MessageStatistic();
        messageStatistic.setType("DIRECTLINK_BACK");
        notifyDirectLink(messageStatistic);
        ReportRecord_now("INFO", ReportActionType.BACKGROUND_APP, null);
    }


}
