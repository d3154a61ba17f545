/*
 * Process-wide Application that, in onCreate, loads configs, starts a 3-second poller and sets up
 * UPnP discovery, a connectivity receiver and a repeating alarm. The poller tracks foreground
 * state: in the foreground it uploads pending logs and holds the Wi-Fi multicast lock; in the
 * background it releases the lock and, after 56 s, flags devices for reloading. Releasing the lock
 * clears isActive, which stops the 5-second UPnP search timer until the lock is held again. The
 * static instance, set first in onCreate, is what other code and the dialog and toast helpers
 * reach this object through. exitApp tears all of this down in order and then ends the process.
 */
package com.galsaza.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import androidx.multidex.MultiDex;

import com.draverio.db.SavedConfigDb;
import com.k.f.dialog.LoadingDialog;
import com.k.f.dialog.ToastHelper;
import com.kit.core.KitManager;
import com.kit.core.config.KitConfig;
import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.utils.StatisticsLog;
import com.lp.ble.manager.LpBleServiceManager;
import com.galsaza.action.RecentPlaylistLoader;
import com.galsaza.action.log.LogInfoItem;
import com.galsaza.action.log.LogInfoStore;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.action.log.setup.LogSetup;
import com.galsaza.action.log.upload.LogFileCleaner;
import com.galsaza.action.quality.QualityPrefs;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceListHolder;
import com.galsaza.service.DeviceSessionPool;
import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.ServiceBinder;
import com.galsaza.service.SlaveDeviceRegistry;
import com.galsaza.service.UpnpBrowseRegistryListener;
import com.galsaza.service.UpnpConnector;
import com.galsaza.utils.AlarmUtils;
import com.galsaza.utils.AppSetup;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareDownloadService;
import com.galsaza.utils.WifiUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.zoundindustries.marshallvoice.R;

import config.AppConfig;
import config.ConfigLoader;
import config.ThemeColors;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.teleal.cling.android.AndroidUpnpService;

public class WAApplication extends Application
{
    /**
     * Overwritten on every poller tick with the result of isAppInForeground.
     */
    public static boolean isForeground = true;
    /**
     * Counts online foreground ticks; sendLogIfOnline lets the upload check through only when this
     * exceeds logSendInterval, so with 2 the check runs on every third tick (ticks 1 and 2 return,
     * tick 3 resets to 0 and proceeds), about every 9 s.
     */
    private static int logSendCounter = 0;
    private static int logSendInterval = 2;

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must follow super.attachBaseContext, because it needs the attached
        // context, and must come before onCreate so classes in secondary dex files can load.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    // Every 3 s: hold the multicast lock in the foreground, release it in the background
    private void startForegroundPolling() {
        // The task runs on the Timer's own background thread, starting immediately (delay 0), so
        // its first tick can overlap the rest of onCreate.
        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new TimerTask()
        {
            public void run()
            {
                isForeground = isAppInForeground();
                if (isForeground)
                {
                    sendLogIfOnline();
                    acquireMulticastLock();
                }
                else if (!appInBackground)
                {
                    // Reached only while appInBackground is false. lastActivityTime is stamped
                    // only by acquireMulticastLock, so if the last foreground tick was at t = 0
                    // the first background tick past 56000 ms (t = 57 s) sets needsReload, and
                    // every later background tick repeats it.
                    if (System.currentTimeMillis() - lastActivityTime > timeoutMillis)
                    {
                        needsReload = true;
                        markDevicesNeedLoading();
                    }
                    // Also clears isActive, which stops the refresh timer from searching while in
                    // the background.
                    releaseMulticastLock();
                }
            }
        }, 0L, 3000L);
    }

    private void stopPolling()
    {
        // Nulling the reference makes a second call a no-op.
        if (heartbeatTimer != null)
        {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    /**
     * Needs serviceManager, which initServices creates, to be set; each device in the master
     * registry is removed from it before the session pool, both device lists and both registries
     * are cleared, and the album-info notifier is told to slide to the device list.
     */
    public static synchronized void shutdownServices()
    {
        List<DeviceItem> devices = MasterDeviceRegistry.getInstance().getDevices();
        for (DeviceItem device : devices)
        {
            serviceManager.removeDevice(device.uuid);
        }
        DeviceSessionPool.getInstance().clearSessions();
        DeviceListHolder.getInstance().clearMenuDevices();
        DeviceListHolder.getInstance().clearDevices();
        MasterDeviceRegistry.getInstance().clear();
        SlaveDeviceRegistry.getInstance().clear();
        com.galsaza.model.albuminfo.AlbumInfoNotifier.getInstance().notifySlideToDeviceList();
    }

    /**
     * The registry listener is attached to the connector before bindUpnpService, so it is in place
     * when binding completes. The recent-playlist load runs on its own thread so it does not block
     * onCreate.
     */
    private void initServices()
    {
        AppSetup.init();
        // Copies the stored quality level into a static field of the streaming support code.
        org.teleal.cling.support.playqueue.callback.model.StreamingQuality.current = QualityPrefs.getQualityLevel(this);
        database = SavedConfigDb.getDatabase(getApplicationContext());
        new Thread()
        {
            @Override
            public void run()
            {
                RecentPlaylistLoader.load();
            }
        }.start();
        DeviceListHolder.getInstance().init(this);
        serviceController = new UpnpConnector(this);
        serviceManager = new UpnpBrowseRegistryListener(this);
        serviceController.setRegistryListener(serviceManager);
        serviceController.bindUpnpService();
        startRefreshTimer();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(loadAudioImagesAction);
        filter.addAction(researchLoadAudioImagesAction);
        registerReceiver(connectivityReceiver, filter);
        // Relies on onCreate having set instance before calling this.
        instance.isNetworkOffline = !WifiUtils.isSpeakerNetwork();
        isStarted = true;
        isPaused = false;
        // Repeating broadcast every 10000 ms starting now; exitApp cancels it by the same action
        // string.
        AlarmUtils.setRepeatingBroadcastAlarm(this, System.currentTimeMillis(), 10000L, "com.galsaza.TIMER_ACTION_REPEATING", 0);
    }

    /**
     * Removes every double quote, then trims, e.g. "\"Living Room\" " becomes "Living Room"; null
     * in gives null out.
     */
    public static String stripQuotes(String name)
    {
        return name != null ? name.replace("\"", "").trim() : null;
    }

    /**
     * Called from onCreate before polling and service setup start.
     */
    private void initConfigs()
    {
        ConfigLoader.load();
        ThemeColors.init();
    }

    /**
     * No connectivity manager, no active network or an unavailable network returns before the
     * counter moves, so offline ticks do not count toward the interval.
     */
    private void sendLogIfOnline()
    {
        boolean isOnline = false;
        if (connectivityManager != null)
        {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null)
                isOnline = info.isAvailable();
        }
        if (!isOnline)
            return;
        logSendCounter++;
        if (logSendCounter <= logSendInterval)
            return;
        logSendCounter = 0;
        // The counter is reset even when nothing is pending, so the next check is again three
        // ticks away.
        if (!LogInfoStore.getInstance().hasPendingLog())
            return;
        Log.i("SPEAKER-UI", "send Log init");
        Log.i("SPEAKER-UI", "start send");
        // Uploading on a separate thread keeps the 3-second timer thread free. The pending log is
        // cleared only in onSuccess, so a failed upload leaves it to be sent on a later check.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Spaces are removed, so the " " fallback of getAppName becomes an empty
                    // string.
                    String appName = instance.getAppName().replaceAll(" ", "");
                    LogInfoItem item = LogInfoStore.getInstance().loadPendingLog();
                    item.appName = appName;
                    LogFileCleaner.uploadLog(item, new EmptyCallback()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            super.onFailure(e);
                            Log.i("SPEAKER-UI", "send Log onFailure");
                        }

                        @Override
                        public void onSuccess(Object o)
                        {
                            super.onSuccess(o);
                            LogInfoStore.getInstance().clearPendingLog();
                            Log.i("SPEAKER-UI", "send Log onSuccess");
                        }
                    });
                }
                catch (IOException e)
                {
                    // An IOException from the calls in the try is printed and the pending log
                    // stays in place.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void markDevicesNeedLoading()
    {
        // Sets needLoading on every master device; called by the poller after the background
        // timeout.
        List<DeviceItem> masterDevices = MasterDeviceRegistry.getInstance().getMasterDevices();
        if (!masterDevices.isEmpty())
        {
            for (int i = 0; i < masterDevices.size(); i++)
            {
                masterDevices.get(i).needLoading = true;
            }
        }
    }

    /**
     * If a dialog is already showing, the existing countdown is restarted with its own original
     * duration, not this call's timeoutMillis, and only the message changes: a call with 10000 ms
     * followed 4 s later by one with 30000 ms dismisses 10 s after the second call. onFinish
     * dismisses but keeps the reference, so the next call finds it not showing and builds a new
     * dialog.
     */
    public void showTimedDialog(final Activity activity, final long timeoutMillis, final String message)
    {
        if (activity == null)
            return;
        WAApplication app = instance;
        if (app.getApplicationContext() == null)
            return;

        // Dialog creation and the shared loadingDialog and dialogCountDownTimer fields are handled
        // only inside runOnUiThread runnables, so both dialog methods touch them on the UI thread.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (loadingDialog != null && loadingDialog.isShowing())
                    {
                        if (dialogCountDownTimer != null)
                        {
                            dialogCountDownTimer.cancel();
                            dialogCountDownTimer.start();
                        }
                        loadingDialog.setMessage(message);
                    }
                    else
                    {
                        loadingDialog = new LoadingDialog(activity);
                        loadingDialog.setMessage(message);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        // The 1000 ms interval only drives the onTick logging; dismissal happens
                        // in onFinish.
                        dialogCountDownTimer = new CountDownTimer(timeoutMillis, 1000L)
                        {
                            public void onFinish()
                            {
                                if (loadingDialog != null)
                                {
                                    loadingDialog.dismiss();
                                }
                            }

                            public void onTick(long millisUntilFinished)
                            {
                                Log.i("SPEAKER-UI", "Now finish time: " + millisUntilFinished);
                            }
                        };
                        dialogCountDownTimer.start();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Showing reuses a visible dialog or builds one without a countdown; hiding dismisses it and
     * drops the reference so the next show creates a fresh one.
     */
    public void toggleLoadingDialog(final Activity activity, final boolean show, final String message)
    {
        if (activity == null)
            return;
        WAApplication app = instance;
        if (app.getApplicationContext() == null)
            return;

        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (show)
                    {
                        if (loadingDialog != null && loadingDialog.isShowing())
                        {
                            loadingDialog.setMessage(message);
                        }
                        else
                        {
                            loadingDialog = new LoadingDialog(activity);
                            loadingDialog.setMessage(message);
                            loadingDialog.setCanceledOnTouchOutside(false);
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();
                        }
                    }
                    else
                    {
                        // Cancelling first stops a countdown left by showTimedDialog from later
                        // dismissing whatever dialog loadingDialog points to by then.
                        if (dialogCountDownTimer != null)
                        {
                            dialogCountDownTimer.cancel();
                        }
                        if (loadingDialog != null && loadingDialog.isShowing())
                        {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    // Toasts are shown on the main thread, at most one every 2 s
    public void showToast(Activity activity, boolean show, String message)
    {
        if (!show)
            return;
        // With no activity, the application itself is the toast context.
        Context ctx = activity == null ? instance : activity;
        // Off the main thread the toast goes through ToastPostThread; on it, the same gate runs
        // inline on the shared fields. Toasts at t, t+1.5 s and t+2.5 s show the first (if 2 s
        // have passed since the previous one), drop the second and show the third.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            new ToastPostThread(this, ctx, message).start();
        }
        else
        {
            currentToastTime = System.currentTimeMillis();
            if (currentToastTime - lastToastTime > 2000L)
            {
                lastToastTime = System.currentTimeMillis();
                ToastHelper.makeToast(ctx, 0, message).show();
            }
        }
    }

    /**
     * Synchronized on this object, like setActiveSession and findActiveSession.
     */
    public synchronized DlnaDeviceSession getActiveSession()
    {
        return activeSession;
    }

    public synchronized void setActiveSession(DlnaDeviceSession session)
    {
        activeSession = session;
    }

    /**
     * Does nothing while appInBackground is true. Otherwise, under lock, clears isActive and
     * releases the multicast lock only if it is held.
     */
    public void releaseMulticastLock()
    {
        if (appInBackground)
            return;
        lock.lock();
        isActive = false;
        if (multicastLock != null && multicastLock.isHeld())
        {
            multicastLock.release();
        }
        lock.unlock();
    }

    /**
     * Failures closing the database or unregistering the receiver are ignored; Android throws when
     * unregistering a receiver that is not registered.
     */
    public void closeResources()
    {
        try
        {
            database.close();
        }
        catch (Exception ignored)
        {
        }
        serviceController.unbindUpnpService();
        try
        {
            unregisterReceiver(connectivityReceiver);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Reuses an existing timer, so each call schedules another task on it. Each task first runs
     * after 1500 ms and then every 5000 ms; while skipCounter is positive a tick only decrements
     * it, and a search runs only when the connector exists and isActive is true.
     */
    public void startRefreshTimer()
    {
        if (refreshTimer == null)
            refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask()
        {
            public void run()
            {
                if (skipCounter > 0)
                {
                    skipCounter--;
                    return;
                }
                if (serviceController == null)
                {
                    return;
                }
                if (isActive)
                    serviceController.search();
            }
        }, 1500L, 5000L);
    }

    /**
     * Polling is stopped before the multicast lock is released so a foreground tick cannot
     * reacquire it. System.exit(0) ends the process, so nothing after it runs.
     */
    public void exitApp()
    {
        ServiceBinder.unbindServices(this);
        if (AppConfig.firmwareUpdateEnabled)
        {
            stopService(new Intent(this, FirmwareDownloadService.class));
        }
        if (AppConfig.loggingEnabled)
            DebugLog.stopLogging(this);
        stopPolling();
        releaseMulticastLock();
        if (refreshTimer != null)
            refreshTimer.cancel();
        MasterDeviceRegistry.getInstance().stopStatusThread();
        AlarmUtils.cancelBroadcastAlarm(this, "com.galsaza.TIMER_ACTION_REPEATING");
        System.exit(0);
    }

    public int getPollIntervalSeconds()
    {
        return 60;
    }

    /**
     * instance must be set first because initServices and the dialog helpers read it.
     * connectivityManager must be set before startForegroundPolling, since the poller's first tick
     * runs at once and sendLogIfOnline reads it.
     */
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        appResources = getResources();
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        initConfigs();
        startForegroundPolling();
        LogSetup.getInstance().attach(getApplicationContext());
        initServices();
        DebugLog.initDebug();
        ServiceBinder.bindServices(this);
        LpBleServiceManager.getInstance().initialize(this);
        KitManager.getInstance().init(new KitConfig.Builder().setEnabled(false).setLevel(2).build());
        // Statistics logging is routed into DebugLog only when logging is enabled.
        if (AppConfig.loggingEnabled)
        {
            StatisticManager.getInstance().setStatisticLogCallBack(new StatisticsLog.StatisticsLogCallBack()
            {
                @Override
                public void log(String tag, String log)
                {
                    DebugLog.logTagged(tag, log);
                }
            });
            StatisticManager.getInstance().init(this, "", true);
        }
        // The LruCache subclass does not override sizeOf, so the limit counts entries. A 256 MB
        // heap gives 262144 KB / 12 = 21845 entries.
        int memKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        imageCache = new LruCache(memKb / 12)
        {
        };
        // Installs the Calligraphy interceptor so inflated text views use the bundled default font
        // unless the fontPath attribute names another.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/marshall_light.ttf")
                        .setFontAttrId(R.attr.fontPath).build()))
                .build());
    }

    /**
     * Looks the session up in DeviceSessionPool by the active device's uuid instead of reading
     * activeSession; no active device gives null.
     */
    public synchronized DlnaDeviceSession findActiveSession()
    {
        DeviceItem active = instance.activeDevice;
        return active != null ? DeviceSessionPool.getInstance().getSession(active.uuid) : null;
    }

    /**
     * Returns the segment after the last dot of the package name, e.g. "com.example.player" gives
     * "player". A name without a dot is returned whole, and any exception gives " ".
     */
    public String getAppName()
    {
        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            String packageName = info.applicationInfo.packageName;
            int dot = packageName.lastIndexOf(".");
            if (dot != -1)
                return packageName.substring(dot + 1);
            return packageName;
        }
        catch (Exception e)
        {
            return " ";
        }
    }

    /**
     * Falls back to the literal "No Version Name" on any exception.
     */
    public String getAppVersionName()
    {
        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            return info.versionName;
        }
        catch (Exception e)
        {
            return "No Version Name";
        }
    }

    /**
     * True only when a running process named after this package has foreground importance; a null
     * process list counts as background.
     */
    public boolean isAppInForeground()
    {
        ActivityManager amgr = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        String pkg = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> procs = amgr.getRunningAppProcesses();
        if (procs == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo proc : procs)
        {
            proc.processName.equals(pkg);
        }
        // 100 is IMPORTANCE_FOREGROUND
        for (ActivityManager.RunningAppProcessInfo proc : procs)
        {
            if (proc.processName.equals(pkg) && proc.importance == 100)
                return true;
        }
        return false;
    }

    /**
     * The timestamp is taken on every call, even when the lock is already held; the poller's 56 s
     * background timeout is measured from it. The multicast lock is created once with the class's
     * simple name as its tag. It is acquired only when not already held because
     * WifiManager.MulticastLock is reference-counted by default, so repeated acquires would each
     * need a release.
     */
    public void acquireMulticastLock()
    {
        lastActivityTime = System.currentTimeMillis();
        lock.lock();
        isActive = true;
        if (multicastLock == null)
        {
            wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            multicastLock = wifiManager.createMulticastLock(getClass().getSimpleName());
        }
        if (!multicastLock.isHeld())
        {
            multicastLock.acquire();
        }
        lock.unlock();
    }

    /**
     * Assigned at the start of onCreate; read throughout as the global handle to this object.
     */
    public static WAApplication instance;

    /**
     * Static so shutdownServices can reach it; created in initServices.
     */
    public static UpnpBrowseRegistryListener serviceManager;

    public DeviceItem lastDevice;

    public SQLiteDatabase database;

    /**
     * Read and written only through the synchronized accessors.
     */
    private DlnaDeviceSession activeSession = null;

    public String title = "";

    public DeviceItem activeDevice = null;

    public boolean hasPendingUpdate = false;

    public boolean isPaused = false;

    public boolean wifiConnected = false;

    public boolean isNetworkOffline = false;

    public static int launchCount = 0;

    public int retryCount = 0;

    public int connectCount = 0;

    public int errorCount = 0;

    public AndroidUpnpService upnpService;

    public UpnpConnector serviceController;

    public boolean isStarted = false;

    private WifiManager wifiManager;

    ConnectivityManager connectivityManager;

    /**
     * Guards isActive and multicastLock in acquireMulticastLock and releaseMulticastLock.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Starts true so the refresh timer can search before the first poller tick; the timer reads it
     * without taking the lock.
     */
    private boolean isActive = true;

    private LruCache imageCache;

    private Timer heartbeatTimer;

    /**
     * While true, releaseMulticastLock returns at once and the poller skips its background branch.
     */
    public static boolean appInBackground = false;

    /**
     * Background time, in ms since the last acquireMulticastLock, after which devices are flagged
     * for reloading.
     */
    private final long timeoutMillis = 56000L;

    private long lastActivityTime = System.currentTimeMillis();

    public static boolean needsReload = false;

    public static boolean pendingRefresh = false;

    public static ConcurrentHashMap<String, String> stringCache = new ConcurrentHashMap<String, String>();

    public static boolean initialized = false;

    public static Resources appResources = null;

    public static HashMap<String, String> settingsMap = new HashMap<>();

    /**
     * This action and the next are added to the receiver's filter in initServices.
     */
    public static String loadAudioImagesAction = "load_audio_images";

    public static String researchLoadAudioImagesAction = "research_load_audio_images";

    public static String restartUpnpAction = "restart_upnpservice";

    public static boolean debugMode = false;

    private WifiManager.MulticastLock multicastLock;

    private int refreshCount = 0;

    /**
     * Starts at construction time, so a toast requested within 2 s of the object's creation is
     * dropped.
     */
    long lastToastTime = System.currentTimeMillis();

    long currentToastTime = 0L;

    /**
     * Shared by showTimedDialog and toggleLoadingDialog.
     */
    LoadingDialog loadingDialog = null;

    private CountDownTimer dialogCountDownTimer;

    /**
     * Registered in initServices for connectivity changes and the two image-loading actions.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {

        @Override
        public synchronized void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                // Network type 1 is ConnectivityManager.TYPE_WIFI; only the Wi-Fi state decides
                // which broadcast is sent.
                NetworkInfo.State wifiState = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(1).getState();
                if (wifiState == NetworkInfo.State.CONNECTED)
                {
                    boolean oldState = WAApplication.instance.isNetworkOffline;
                    // Offline here means the joined Wi-Fi is not the speaker network as judged by
                    // WifiUtils.
                    boolean newState = !WifiUtils.isSpeakerNetwork();
                    if (newState != oldState)
                        WAApplication.instance.isNetworkOffline = newState;
                    // Listeners must register for these exact action strings, spacing included.
                    WAApplication.this.sendBroadcast(new Intent("wifi  connected"));
                    WAApplication.instance.wifiConnected = true;
                }
                else if (wifiState == NetworkInfo.State.DISCONNECTED)
                {
                    WAApplication.this.sendBroadcast(new Intent("wifi disconnected"));
                }
            }

            // Runs for every received action, the connectivity action included.
            handleAction(action);
        }

        // The custom actions need no handling here
        public void handleAction(String action)
        {
            if (action.equals(loadAudioImagesAction))
            {
                return;
            }
            if (action.equals(researchLoadAudioImagesAction))
            {
                return;
            }
            if (action.equals(restartUpnpAction))
                return;
        }
    };

    /**
     * Created lazily by startRefreshTimer and cancelled in exitApp.
     */
    Timer refreshTimer = null;

    /**
     * Each positive value makes the refresh timer skip that many ticks.
     */
    private int skipCounter = 0;
}
