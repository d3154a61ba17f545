/*
 * Main music activity: a two-page indicator screen with a right page for the device list, built on
 * the volume-key and device-event base activity. onCreate registers it as an observer of
 * album-info and right-fragment messages, then starts either the welcome flow or the device
 * search. update reacts to those messages by moving to the device list or by noting a firmware
 * update request. onResume and onDeviceLost go back to the device list when the app needs a reload
 * or no master device is left. Static flags such as paused and firmwareUpdating make its state
 * visible to other code.
 */
package com.galsaza.view.pagesmsccontent;

import androidx.core.view.LayoutInflaterCompat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.app.ActivityRegistry;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.AlbumInfoNotifier;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.rightfrag_obervable.MessageMenuRightFragObject;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.UpnpConnector;
import com.galsaza.utils.DeviceIconInflater;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareChecker;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareDownloadService;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.welcome.WelcomeStayUpdatedActivity;
import com.galsaza.action.log.debug.DebugLog;

import config.AppConfig;
import config.ThemeColors;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class MusicContentPagersActivity extends DeviceLoserFragmentActivity implements Observer {
    /**
     * Static handler whose handleMessage does nothing, so messages sent to it are discarded.
     */
    public static Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {

        }
    };

    /**
     * Step used for volume keys here and for the per-slave step in slave-open mode in the base
     * class.
     */
    public static int volumeStep = 5;
    public static boolean pageSwitching;
    /**
     * True between onPause and the next onResume.
     */
    public static boolean paused;

    /**
     * Set by the first "Update Firmware" message; later messages return early while it is true.
     */
    public static boolean firmwareUpdating;
    long lastTime = 0;

    /**
     * Marks a refresh as pending and starts a device search, then after 500 ms clears the loading
     * flags, the cache and the reload flags and announces the device list change.
     */
    private void resetPlaybackState() {
        WAApplication.pendingRefresh = true;
        UpnpConnector controller = ((WAApplication) getApplication()).serviceController;
        if (controller != null) {
            controller.search();
        }

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs before stringCache.clear because it walks the cache's keys; after the clear
                // there would be no uuids left to reset.
                clearNeedLoading();
                WAApplication.pendingRefresh = false;
                WAApplication.stringCache.clear();
                WAApplication.needsReload = false;
                RightFragObservable.getInstance().notifyDeviceAdded();
            }

        }, 500);
    }

    private void clearNeedLoading() {
        // Keys are device uuids; a uuid with no device in the master registry is skipped.
        Set<String> devices = WAApplication.stringCache.keySet();
        for (String uuid : devices) {
            DeviceItem device = MasterDeviceRegistry.getInstance().findDevice(uuid);
            if (device != null) {
                device.needLoading = false;
            }
        }
    }

    @Override
    protected int supplyTabs(List<RUDY_IndicatorFragmentActivity.TabInfo> indicators) {
        // The tab id 2 is the same index that showDeviceListTab and update pass to navigate.
        indicators.add(new RUDY_IndicatorFragmentActivity.TabInfo(2, "right_page",
                MenuContentRightFragment.class));
        // Returns 2 where the base class returns 0.
        return 2;
    }

    @Override
    protected void onDeviceLost() {
        super.onDeviceLost();
        // With no active device the device list is shown at once.
        DeviceItem dev = WAApplication.instance.activeDevice;
        if (dev == null) {
            showDeviceListTab(true);
            return;
        }

        // 1.current device still alive, continue;
        boolean existMaster = MasterDeviceRegistry.getInstance().containsDevice(dev);
        if (existMaster) {
            return;
        }

        // 2. some other master is online, continue;
        int count = MasterDeviceRegistry.getInstance().size();
        if (count > 0) {
            return;
        }

        //3. go to device list;
        showDeviceListTab(true);
    }

    public void applyBackground() {
        rootView.setBackgroundColor(ThemeColors.backgroundColor);
        initEmptyState();
    }

    private void initEmptyState() {

    }

    public void showHomeTab(boolean animated) {
        navigate(0);
    }

    public void showDeviceListTab(boolean animated) {
        // The animated argument does not change the navigation.
        navigate(2);
    }

    /**
     * Shows the device list.
     */
    public void openDeviceMenu(boolean animated) {
        showDeviceListTab(animated);
    }

    public void openPlaybackMenu() {
        ContentPageState.open(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the views inflated during the base setup already pass
        // through DeviceIconInflater.
        LayoutInflaterCompat.setFactory2(getLayoutInflater(), new DeviceIconInflater(this));
        super.onCreate(savedInstanceState);
        WAApplication.initialized = true;
        applyBackground();
        ActivityRegistry.getInstance().add(this);
        // Both observers are removed again in onDestroy.
        AlbumInfoNotifier.getInstance().addObserver(this);
        RightFragObservable.getInstance().addObserver(MusicContentPagersActivity.this);
        // The first run starts with the welcome pages (StayUpdatedFragment clears the mark), which
        // end in the device search; a later start opens the search at once.
        if (AppFirstTimeSessions.getAppRunFirstStatus()) {
            startActivity(new Intent(this, WelcomeStayUpdatedActivity.class).putExtra("FRAGMENT_TAG", "welcome"));
        } else {
            startActivity(new Intent(this, LinkDeviceAddActivity.class).putExtra("LinkLoader", "home oncreated"));
        }

        Intent intent = getIntent();
        // When started with the "FROM_GBMAIN_MUSIC" extra, shows its text as a toast and a loading
        // dialog for 1000 ms. It then returns before the firmware download service is started.
        if (intent != null && intent.hasExtra("FROM_GBMAIN_MUSIC")) {
            String errorMessage = intent.getStringExtra("FROM_GBMAIN_MUSIC");
            WAApplication.instance.showToast(this, true, errorMessage);
            WAApplication.instance.toggleLoadingDialog(this, true, StringDrawableResolver.resolveString("content_Please_wait"));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    WAApplication.instance.toggleLoadingDialog(MusicContentPagersActivity.this, false, "");
                }
            }, 1000);
            return;
        }

        if (AppConfig.firmwareDownloadEnabled) {
            Intent serviceIntent = new Intent(this, FirmwareDownloadService.class);
            startService(serviceIntent);
        }
    }

    @Override
    protected void onDestroy() {
        AlbumInfoNotifier.getInstance().deleteObserver(MusicContentPagersActivity.this);
        RightFragObservable.getInstance().deleteObserver(MusicContentPagersActivity.this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys go to the VolumeBar first; other keys, or volume keys it does not take, go
        // to the framework.
        boolean done = handleVolumeKey(keyCode, volumeStep, event);
        if (done) {
            return done;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        ((WAApplication) getApplication()).acquireMulticastLock();

        // When a reload is pending, the device list is shown and resetPlaybackState later clears
        // needsReload.
        if (WAApplication.needsReload) {
            showDeviceListTab(true);
            resetPlaybackState();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof AlbumInfoMessage) {
            AlbumInfoMessage message = (AlbumInfoMessage) data;
            MessageAlbumType type = message.getType();

            if (type == MessageAlbumType.TYPE_SLIDE_TO_DEVICELIST) {
                // Posted to the handler so the navigation runs on the thread that created the
                // activity, whatever thread called update.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        navigate(2);
                    }
                });
            }
        } else if (data instanceof MessageMenuRightFragObject) {
            MessageMenuRightFragObject msg = (MessageMenuRightFragObject) data;

            // The action name is compared ignoring case.
            if (msg.getType().action.equalsIgnoreCase("Update Firmware")) {
                DebugLog.logUi("got MessageMenuRightFragType.Action_Update_Firmware");
                // Both checks come before the flag is set, so a stopped checker leaves
                // firmwareUpdating unchanged.
                if (FirmwareChecker.stopped) {
                    return;
                }
                if (firmwareUpdating) {
                    return;
                }
                firmwareUpdating = true;

                if (handler == null) {
                    return;
                }

                DeviceItem dev = (DeviceItem) msg.getMessage();
                // Saves the device the message carries as the application's lastDevice.
                WAApplication.instance.lastDevice = dev;

            }
        }
    }

}
