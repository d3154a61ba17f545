/*
 * Shows the speaker list and the side menu on one screen, merging network-discovered devices with
 * BLE-scanned ones in a drag-sortable list, and turns drag and drop into multi-room group
 * requests. Refreshes come from observer messages, Wi-Fi and Bluetooth broadcasts, pull-down and
 * BLE callbacks, and go through requestRefresh or refreshList, which post to Handlers and rebuild
 * the adapter unless a guard flag stops them. A drag first snapshots the adapter's items into
 * deviceArray. A move only redraws hint text. A drop picks join, leave or exit, shows an
 * optimistic list, sends requests through DeviceGroupActions or DeviceConnector, and polls with a
 * Timer until the registries confirm or a timeout fires. The operating, checkingRouter and
 * groupOperating flags are shared by these paths to suppress refreshes and overlapping polls.
 */
package com.galsaza.view.pagesmsccontent;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bleconfig.sdk.model.BleDevice;
import com.g.blescan.BleScanListener;
import com.g.blescan.BleScanManager;
import com.lp.ble.manager.LpBleServiceManager;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.draverio.resources.StringDrawableResolver;
import com.draverio.ui.adapter.DeviceListAdapter;
import com.draverio.ui.adapter.DeviceListAdapter.ViewHolder;
import com.draverio.ui.adapter.MenuListAdapter;
import com.k.f.dialog.DialogHelper;
import com.k.f.dialog.MessageDialog;
import com.views.view.dslv.DragSortListView;
import com.views.view.dslv.DragSortController;
import com.galsaza.action.DeviceConnector;
import com.galsaza.action.DeviceController;
import com.galsaza.action.DeviceGroupActions;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AppIcon;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceListHolder;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.AlbumInfoNotifier;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.e.PlayStateNotifier;
import com.galsaza.model.rightfrag_obervable.MessageDataItem;
import com.galsaza.model.rightfrag_obervable.MessageMenuRightFragObject;
import com.galsaza.model.rightfrag_obervable.RightFragAction;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.service.DeviceSessionPool;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.SlaveDeviceRegistry;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareChecker;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.custom_view.RefreshLayout;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.ble.model.BleConfigFrame;
import com.galsaza.view.pagesmsccontent.menu.HomeLeftMenuActivity;
import com.zoundindustries.marshallvoice.R;

import config.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设备列表及左侧菜单fragment
 */
@SuppressLint("NewApi")
public class MenuContentRightFragment extends BaseFragment implements Observer, BleScanListener {
    private static String logTag = "FragMenuContentRT ";
    /**
     * Shared by every instance. Maps a master's uuid to its Name and is filled by cacheMasterNames
     * before each rebuild. Entries are added or overwritten there, never removed.
     */
    public static Map<String, String> masterNames = new HashMap<>();
    private PTRListView deviceListView;
    private DragSortListView dragListView;
    private TextView noDeviceText;
    private TextView knowView;
    private TextView noDeviceHintText;
    private DrawerLayout drawerLayout;
    private ListView menuListView;
    private Button addSpeakerButton;
    private RefreshLayout refreshLayout;
    private TextView titleView;
    private TextView deviceSizeView;
    private View headerView;
    private TextView noSpeakerTipsView;
    private DragSortController dragManager;
    private RelativeLayout headerRight;
    // menu返回按钮，关闭菜单
    private ImageButton menuBackButton;
    private RelativeLayout noDeviceLayout;
    private DeviceListAdapter deviceAdapter;
    private MenuListAdapter menuAdapter;
    /**
     * Latest display list built by the adapter in refreshAdapter or refreshAdapterFromCache; this
     * is the list handed to importBleDevices for the BLE merge.
     */
    private List<DeviceItem> deviceList;

    private ImageButton backButton;

    /**
     * True from an accepted startDrag until a drop's group request finishes or fails. While it is
     * set, add and remove notifications in update and the refresh in onDestroyFloatView are
     * skipped, so the list is not rebuilt under a pending change.
     */
    boolean operating = false;
    /**
     * Set while a getSlaveList request from a polling tick is in flight, so later ticks return at
     * once instead of sending a second request. Cleared by the callback, by the error paths or on
     * timeout.
     */
    boolean checkingRouter = false;
    public static boolean groupDone = false;
    public static boolean volumeSeeking = false;
    /**
     * Set by exitGroup and cleared by waitForGroupResult. While it is true, refreshAdapter,
     * importToAdapter and checkDeviceState return early, so the optimistic post-exit list stays on
     * screen.
     */
    public static boolean groupOperating = false;
    /**
     * Together with pendingSlaveFound, marks a single-slave exit as done in waitForGroupResult.
     * Neither flag is set anywhere in this class.
     */
    public static boolean slaveExited = false;
    public static boolean pendingSlaveFound = false;
    /**
     * Master and slave uuids of the single-slave exit started in exitGroup. waitForGroupResult
     * reads pendingSlaveUuid to drop the slave from SlaveDeviceRegistry and to check the master
     * registry.
     */
    public static String pendingMasterUuid = "";
    public static String pendingSlaveUuid = "";
    private View rootView;


    /**
     * Snapshot of the adapter's items, each passed through cloneVal in startDrag. Drag positions
     * index into it, and the wait methods edit its entries to build the optimistic list.
     */
    private DeviceItem[] deviceArray = null;
    /**
     * These four values are passed to DragSortController once, in createDragManager. Changing the
     * fields after the controller is built does not reach it.
     */
    public int dragState = 2;
    public int sortMode = 1;
    public boolean sortFlag = true;
    public boolean sortEnabled = true;

    // just for record drag item
    private DeviceItem draggedItem;
    /**
     * Hint strings resolved in onCreate and compared with equals to choose branches in
     * showDragHint and the drag views. exitHint is resolved from the same key as cancelHint, so
     * the two compare equal.
     */
    private String cancelHint;
    private String multiModeHint;
    private String exitHint;
    /**
     * Applied to the drag list in initDragList, and only when AppConfig does not lock dragging.
     */
    public boolean dragEnabled = true;


    // first start layout
    private RelativeLayout firstStartLayout = null;


    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. refreshList, the drag wait methods and observer row updates post
     * their UI work here.
     */
    private Handler uiHandler = new Handler();

    private Resources resources = null;


    private final int startIndex = 0;


    // monitor the wifi connection status
    private boolean wifiEnabled = false;
    /**
     * Read once from LpBleServiceManager when the fragment is built, then kept current by
     * Bluetooth state broadcasts. While it is false, showDeviceState opens the link page instead
     * of the list.
     */
    private boolean bluetoothEnabled = LpBleServiceManager.getInstance().isReady();

    private long lastActionTime = 0;

    /**
     * Bound to the main looper. Any message it handles ends both refresh indicators and then asks
     * for a list refresh. requestRefresh, importBleDevices, checkDeviceState and pull-down also
     * post runnables here.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Stops here when the fragment has no activity, for example after it was detached.
            if (getActivity() == null) return;
            if (refreshLayout != null) refreshLayout.setRefreshing(false);
            deviceListView.onRefreshComplete();
            requestRefresh();
        }
    };


    public MenuContentRightFragment() {
    }

    /**
     * Rebuilds the list from the adapter's current display list, then merges BLE-scanned devices
     * and updates the empty or list views. Each early return leaves the screen unchanged: app in
     * background, reload pending, pin check active, or a group exit in progress.
     */
    private void refreshAdapter() {
        if (getActivity() == null) return;
        if (!((WAApplication) getActivity().getApplication()).isAppInForeground())
            return;
        if (WAApplication.needsReload) return;
        if (MasterDeviceRegistry.pinCheckEnabled) return;
        if (groupOperating) return;

        deviceList = deviceAdapter.buildDisplayList();
        // Drops the drag list's child views without requesting a layout, before the adapter
        // receives new data.
        dragListView.removeAllViewsInLayout();
        cacheMasterNames(deviceList);
        deviceAdapter.setDevices(deviceList);
        deviceAdapter.notifyDataSetChanged();

        //获取蓝牙扫描到的设备
        LinkedHashMap<String, BleConfigFrame> backupDevices = BleScanManager.INSTANCE.getBackupDevices();
        if (backupDevices.size() >= 0) {
            // The merge itself runs later on refreshHandler, after checkDeviceState below has
            // already run once on the un-merged list.
            importBleDevices(deviceList, backupDevices);
        }

        checkDeviceState();
    }

    /**
     * 更新动画条
     */
    private void updateDragItemView(final String uuid, MessageDataItem msg, RightFragAction action) {
        // Finds the visible row whose ViewHolder uuid matches and repaints only that row. Child
        // indexes are relative to the first visible position: with first 5 and last 8 the loop
        // checks children 0 to 3. The loop returns at the first null child or at the match; an
        // exception on one child is swallowed and the loop moves on.
        int first = deviceListView.getRefreshableView().getFirstVisiblePosition();
        int last = deviceListView.getRefreshableView().getLastVisiblePosition();
        for (int i = 0; i <= last - first; i++) {
            try {
                ViewGroup viewGroup = (ViewGroup) deviceListView.getRefreshableView().getChildAt(i);
                if (viewGroup == null) return;
                if (viewGroup.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) viewGroup.getTag();
                    if (holder != null && holder.uuid.equals(uuid)) {
                        // The uuid is looked up first among masters and then among slaves. If
                        // neither registry has it, the row is left unchanged.
                        DeviceItem dii = MasterDeviceRegistry.getInstance().findDevice(uuid);
                        if (dii == null)
                            dii = SlaveDeviceRegistry.getInstance().getDevice(uuid);
                        if (dii != null) {
                            updateDragUi(msg, action.action, i, holder, dii);
                        }
                        return;
                    }
                }
            } catch (Exception e) {

            }

        }

    }

    /**
     * Restarts BLE discovery from empty. Both BLE caches are cleared, the scan is stopped and
     * started again, and the list refresh is deferred.
     */
    private void clearScanAndRefresh() {
        LinkedHashMap<String, BleConfigFrame> backupDevices = BleScanManager.INSTANCE.getBackupDevices();
        backupDevices.clear();
        BleScanManager.INSTANCE.getDevices().clear();
        stopBleScan();
        startBleScan();
        // Removing pending what=0 messages first makes repeated pulls restart the 5000 ms wait
        // instead of queueing several refreshes. When the message fires, refreshHandler ends the
        // spinners and calls requestRefresh.
        refreshHandler.removeMessages(0);
        refreshHandler.sendEmptyMessageDelayed(0, 5000);
    }

    /**
     * 显示拖动时效果
     */
    private void showDragHint(int toPosition, String msg, String toMasterName, String toMasterUUID) {
        DebugLog.logUi("lineViewAt  int toPosition, String msg, String toMasterName, String toMasterUUID =   "
                + toPosition + "    " + msg + "    " + toMasterName + "    " + toMasterUUID);
        try {
            // Nothing is measured unless a drag float view exists.
            if (dragListView.getmFloatView() == null) {
                return;
            }
            // exitHint and cancelHint come from the same key in onCreate, so this first branch
            // also catches the cancel hint.
            if (msg.equals(exitHint)) {
                DebugLog.logError("toPosition", "##1 toPosition" + toPosition);
            } else if (msg.equals(cancelHint)) {
                DebugLog.logError("toPosition", "##2 toPosition" + toPosition);
            } else {
                DebugLog.logError("toPosition", "##3 toPosition" + toPosition + "," + toMasterName + "," + toMasterUUID);
                // For the multi-mode hint it reads the float view's Y and the target master's row
                // position in the window. When that row is off screen, findDragView returns null
                // and half the float view height is taken instead.
                if (msg.equals(multiModeHint)) {
                    ViewGroup view = findDragView(toMasterUUID);
                    float floatY = 0;
                    float itemX = 0;
                    float itemY = 0;
                    float itemTop = 0;
                    float itemBottom = 0;
                    int divide = 0;
                    floatY = dragListView.getmFloatLoc().y;
                    if (view == null) {
                        divide = dragListView.getmFloatViewHeight() / 2;
                    } else {
                        int[] itemLoc = new int[2];
                        view.getLocationInWindow(itemLoc);
                        itemX = itemLoc[0];
                        itemY = itemLoc[1];
                        itemTop = itemY - view.getMeasuredHeight() / 4;
                        itemBottom = floatY + dragListView.getmFloatViewHeight() / 2;
                    }
                }

            }
        } catch (Exception e) {

        }
    }

    /**
     * 发送加入分组指令
     */
    private void addToGroup(DeviceItem fromItem, DeviceItem toItem) {
        // Calls DeviceGroupActions.getDeviceName on the master toItem with the dragged device's IP
        // and no callback. It then polls with toMask true, so success needs the dragged device in
        // toItem's slave list with pendMask "mask".
        String slaveIP = toItem.IP;
        DeviceGroupActions.getDeviceName(toItem, fromItem.IP, null);
        waitForMaster(fromItem, toItem, true);
    }

    /**
     * 发送从分组中移除指令
     */
    private void removeFromGroup(DeviceItem fromItem, DeviceItem toItem) {
        // Same flow as addToGroup, but through DeviceGroupActions.getDeviceInfo and with toMask
        // false, so success needs pendMask "unmask" in toItem's slave list.
        String slaveIP = toItem.IP;
        DeviceGroupActions.getDeviceInfo(toItem, fromItem.IP, null);
        waitForMaster(fromItem, toItem, false);
    }

    /**
     * 同步音量
     */
    private void syncVolume(DeviceItem fromItem, DeviceItem toItem) {
        // Sets toItem's volume to fromItem's current DLNA volume. waitForSlave passes the master
        // first, so the new slave takes its master's level.
        DeviceGroupActions.setSlaveVolume(fromItem, toItem, fromItem.devInfoExt.getDlnaCurrentVolume());
    }

    /**
     * Shown after the header's right area is held for five seconds (see bindListeners). The dialog
     * texts come from resource keys resolved at call time. onCancel only closes it, while onOption
     * opens the feedback screen and then closes it.
     */
    private void showFeedbackDialog() {
        String p = StringDrawableResolver.resolveString("setting_Hint");
        String m = StringDrawableResolver.resolveString("setting_Send_us_feedback");
        String l = StringDrawableResolver.resolveString("setting_Cancel");
        String r = StringDrawableResolver.resolveString("setting_Confirm");
        DialogHelper.showMessage(getActivity(), p, m, l, r, new MessageDialog.ButtonActionListener() {
            @Override
            public void onCancel() {
                DialogHelper.dismissCurrent();
            }

            @Override
            public void onOption() {
                launchFeedback();
                DialogHelper.dismissCurrent();
            }
        });
    }

    /**
     * feedback
     */
    private void openFeedback() {
        // Opens ContainerActivity with FRAGMENT_TAG "feedback_debug" and a slide-in transition.
        // Used by the menu's feedback entry; returns quietly when the fragment is detached.
        if (getActivity() == null)
            return;
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtra("FRAGMENT_TAG", "feedback_debug");
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_stay);
    }

    /**
     * Same target as openFeedback, but without the detach check or the transition; used from the
     * feedback dialog.
     */
    private void launchFeedback() {
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtra("FRAGMENT_TAG", "feedback_debug");
        getActivity().startActivity(intent);
    }

    /**
     * Guards registerWifiReceiver against registering wifiReceiver twice.
     */
    private boolean receiverRegistered = false;

    private void registerWifiReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            // The custom action names must match exactly, including the double space in the
            // connected action, because onReceive compares them with equals.
            filter.addAction("wifi  connected");
            filter.addAction("wifi disconnected");
            filter.addAction("android.net.wifi.STATE_CHANGE");
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            getActivity().registerReceiver(wifiReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Handles both custom connection actions plus the system Wi-Fi state and Bluetooth adapter
     * state broadcasts registered in registerWifiReceiver, and keeps wifiEnabled and
     * bluetoothEnabled current.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String action = arg1.getAction();
            DebugLog.logTagged("HOME_PAGE", logTag + "WifiCast, current broadcast action:" + action);
            if (action.equals("wifi  connected")) {
                // 已经连接WIFi
                refreshList();
            } else if (action.equals("wifi disconnected")) {
                // 未连接WIFi
            }


            final String action2 = arg1.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action2)) {
                // A missing extra defaults to 0. Only the DISABLED and ENABLED states change
                // anything below; transitional and unknown states are ignored.
                int wifiStatus = arg1.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);


                switch (wifiStatus) {
                    case WifiManager.WIFI_STATE_DISABLED: // wifi is turned off
                        // Disabling the list blocks pull-to-refresh and touches while there is no
                        // Wi-Fi. showNoConnection does nothing unless the pager's pageSwitching
                        // flag is set.
                        wifiEnabled = false;
                        deviceListView.setEnabled(false);
                        showNoConnection();
                        break;
                    case WifiManager.WIFI_STATE_ENABLED: // wifi is turned on
                        wifiEnabled = true;
                        deviceListView.setEnabled(true);
                        showDeviceState();
                        break;
                }

            }

            /**
             * 蓝牙状态改变
             */
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action2)) {
                // The default of 0 matches none of the handled cases, so a missing extra changes
                // nothing.
                int blueStatus = arg1.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueStatus) {
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothEnabled = false;
                        // After a one-second delay the link-device page opens, provided
                        // pageSwitching is still true at that moment.
                        uiHandler.postDelayed(() -> openLinkDevice(), 1000);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothEnabled = true;
                        break;
                    default:
                        break;
                }
            }


        }

    };

    /**
     * 先在本地更新拖动项的状态并刷新UI，再轮询等待master的slave列表中出现该设备，最多15秒
     */
    private void waitForMaster(DeviceItem fromItem, DeviceItem toItem, boolean toMask) {
        // Shows a wait dialog, blocks pending updates, flips the dragged entry's mask state in
        // deviceArray, shows that optimistic list, then polls toItem's slave list. The Timer fires
        // first after 1000 ms and then every 3000 ms, and each tick posts its work to uiHandler.
        // With the 15000 ms limit, checks can run near 1, 4, 7, 10 and 13 s, and the tick near 16
        // s reports the timeout.
        String strLoading = StringDrawableResolver.resolveString("devicelist_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strLoading);
        WAApplication.instance.hasPendingUpdate = false;

        for (int i = 0; i < deviceArray.length; i++) {
            if (deviceArray[i].uuid.equals(fromItem.uuid)) {
                deviceArray[i].pendSlave = "slave";
                // The new mask value is the opposite of fromItem's current one: "mask" becomes
                // "unmask", and anything else becomes "mask".
                deviceArray[i].pendMask = fromItem.pendMask.equals("mask") ? "unmask" : "mask";
                break;
            }
        }

        final List<DeviceItem> items = deviceAdapter.sortDevices(Arrays.asList(deviceArray));
        if (uiHandler == null)
            return;
        uiHandler.post(() -> applyDeviceList(items));
        final Timer timer = new Timer();
        final long start = System.currentTimeMillis();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                uiHandler.post(() -> {
                    boolean isTimeout = System.currentTimeMillis() - start >= 15000;
                    DebugLog.logInfo("wlanConnectAp", " isChecking ... isTimeout ? " + isTimeout);
                    if (isTimeout) {
                        // On timeout the timer is cancelled, checkingRouter is reset so later
                        // operations can poll, and hasPendingUpdate is restored. toMask true
                        // reports the single-room timeout text, false the multi-room one.
                        timer.cancel();
                        checkingRouter = false;
                        refreshList();

                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                        if (toMask) {
                            String warning1 = StringDrawableResolver.resolveString("devicelist_Single_room_mode_timed_out__refresh_system");
                            WAApplication.instance.showToast(getActivity(), true, warning1);
                        } else {
                            String warning1 = StringDrawableResolver.resolveString("devicelist_Multi_room_mode_timed_out__refresh_system");
                            WAApplication.instance.showToast(getActivity(), true, warning1);
                        }
                        operating = false;
                        WAApplication.instance.hasPendingUpdate = true;
                        return;
                    }

                    if (checkingRouter) return;
                    checkingRouter = true;

                    DeviceGroupActions.getSlaveList(toItem, new DeviceGroupActions.SlaveListCallback() {
                        @Override
                        public void onSuccess(List<DeviceItem> slaves) {
                            boolean isSuccess = false;
                            DeviceItem matched = null;
                            for (int i = 0; i < slaves.size(); i++) {
                                matched = slaves.get(i);
                                // A match needs both the dragged uuid and the target mask state:
                                // with toMask true the slave's pendMask must be "mask", otherwise
                                // "unmask".
                                boolean maskMatched = toMask
                                        ? matched.pendMask.equals("mask")
                                        : matched.pendMask.equals("unmask");
                                if (matched.uuid.equals(fromItem.uuid) && maskMatched) {
                                    isSuccess = true;
                                    break;
                                }
                            }
                            if (isSuccess) {
                                // The confirmed slave is attached to toItem and stored in
                                // SlaveDeviceRegistry. Its mask state is copied onto the
                                // master-registry entry with the same uuid, if one exists.
                                // activeDevice is cleared before the list is rebuilt.
                                matched.Router = toItem.uuid;
                                matched.RouterAlias = toItem.Name;
                                timer.cancel();
                                SlaveDeviceRegistry.getInstance().addDevice(matched.uuid, matched);
                                DeviceItem master = MasterDeviceRegistry.getInstance().findDevice(matched.uuid);
                                if (master != null) {
                                    master.pendMask = matched.pendMask;
                                }
                                WAApplication.instance.activeDevice = null;
                                refreshList();
                                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                                if (toMask) {
                                    String warning1 = StringDrawableResolver.resolveString("devicelist_Single_room_mode_successful");
                                    WAApplication.instance.showToast(getActivity(), true, warning1);
                                } else {
                                    String warning1 = StringDrawableResolver.resolveString("devicelist_Multi_room_mode_successful");
                                    WAApplication.instance.showToast(getActivity(), true, warning1);
                                }
                                operating = false;
                                WAApplication.instance.hasPendingUpdate = true;
                            }
                            // Reset after every reply, matched or not, so the next tick may ask
                            // again.
                            checkingRouter = false;
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Errors only free the flag; the timer keeps polling until success or
                            // timeout.
                            checkingRouter = false;
                        }
                    });
                });
            }
        }, 1000, 3000);
    }

    /**
     * 分组操作后轮询等待结果，最多40秒
     */
    private void waitForGroupResult(final List<DeviceItem> list, final boolean removeMaster) {
        // Polls on the Timer's own thread, first after 3000 ms and then every 2000 ms. Work
        // reaches uiHandler only through refreshList. With the 40000 ms limit, 19 checks run near
        // 3, 5, ... 39 s, and the tick near 41 s times out.
        String strLoading = StringDrawableResolver.resolveString("devicelist_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strLoading);
        final long start = System.currentTimeMillis();
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new java.util.TimerTask() {
            public void run() {
                long now = System.currentTimeMillis();
                // The timeout clears groupOperating so refreshes resume, then reports the
                // single-room timeout text.
                if ((now - start >= 40000)) {
                    timer.cancel();

                    groupOperating = false;
                    refreshList();

                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                    String warning1 = StringDrawableResolver.resolveString("devicelist_Single_room_mode_timed_out__refresh_system");
                    WAApplication.instance.showToast(getActivity(), true, warning1);
                    operating = false;
                    WAApplication.instance.hasPendingUpdate = true;
                    return;
                }

                boolean found = false;

                // Exiting a whole group counts as done as soon as any one of the listed former
                // slaves is found again in MasterDeviceRegistry.
                if (removeMaster) {
                    for (DeviceItem item : list) {
                        DeviceItem master = MasterDeviceRegistry.getInstance().findDevice(item.uuid);
                        if (master != null) {
                            found = true;
                            break;
                        }
                    }
                } else {
                    // The master's slave list no longer holds the slave (DeviceInfoExt) and the
                    // slave was found again on its own (UpnpBrowseRegistryListener). Both must be
                    // true before a single-slave exit counts as done.
                    if (slaveExited && pendingSlaveFound) {
                        // The registry is locked while the slave's master entry is checked. If the
                        // entry is missing, the list's first item takes the IP cached in
                        // devicesByUuid, becomes "master" with an empty Router and alias, gets
                        // internet status 1 and its own SSID, and is passed to updateDevice.
                        SlaveDeviceRegistry.getInstance().removeDevice(pendingSlaveUuid);
                        MasterDeviceRegistry.getInstance().lock();
                        DeviceItem master = MasterDeviceRegistry.getInstance().findDevice(pendingSlaveUuid);
                        if (master == null) {
                            DeviceItem device = list.get(0);
                            DeviceItem cached = MasterDeviceRegistry.devicesByUuid.get(device.uuid);
                            if (cached != null) {
                                device.IP = cached.IP;
                                device.pendSlave = "master";
                                device.Router = "";
                                device.RouterAlias = "";
                                device.devStatus.setInternet(1);
                                device.devStatus.ssid = device.ssidName;
                                WAApplication.serviceManager.updateDevice(device);
                            }
                        }
                        MasterDeviceRegistry.getInstance().unlock();
                        found = true;
                    }
                }

                // Success mirrors the timeout path: cancel the timer, clear groupOperating,
                // refresh, hide the dialog, show the success text and restore hasPendingUpdate.
                if (found) {
                    timer.cancel();

                    groupOperating = false;
                    refreshList();

                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                    String warning1 = StringDrawableResolver.resolveString("devicelist_Single_room_mode_successful");
                    WAApplication.instance.showToast(getActivity(), true, warning1);
                    operating = false;
                    WAApplication.instance.hasPendingUpdate = true;
                }

                // A device search starts on every tick that gets this far, including the one that
                // just succeeded.
                WAApplication.instance.serviceController.search();
                long end = System.currentTimeMillis();
                // Prints how long this tick took, measured from now.
                System.out.println(("实际耗时(ms) " + (end - now)));
            }
        }, 3000, 2000);
    }

    /**
     * 重置 list及header 状态
     */
    private void resetLayoutState() {
        // Puts the list screen in its normal state: back button usable, know view disabled,
        // horizontal paging allowed through RUDY_ViewPagerCompat's static flag, drag list shown
        // and first-start layout hidden.
        if (backButton != null)
            backButton.setEnabled(true);
        if (knowView != null)
            knowView.setEnabled(false);

        RUDY_ViewPagerCompat.bScrollLeftRight = true;
        // The drag list is the list that shows the rows, inside the pull-to-refresh view.
        if (dragListView != null)
            dragListView.setVisibility(View.VISIBLE);
        if (firstStartLayout != null)
            firstStartLayout.setVisibility(View.GONE);
    }

    /**
     * 先在本地将拖动项标记为slave并刷新UI，再轮询等待分组完成
     */
    final void waitForSlave(DeviceItem fromItem, DeviceItem toItem) {
        // Optimistically moves the dragged entry under toItem (pendSlave "slave", Router and
        // RouterAlias from toItem), shows that list, then polls toItem's slave list. The first
        // tick is at 3000 ms and then every 5000 ms. With the 35000 ms limit, checks can run near
        // 3, 8, 13, 18, 23, 28 and 33 s, and the tick near 38 s times out.
        String strLoading = StringDrawableResolver.resolveString("devicelist_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strLoading);
        WAApplication.instance.hasPendingUpdate = false;
        DebugLog.logError("toPosition", fromItem.Router + " ====" + toItem.uuid);

        for (int i = 0; i < deviceArray.length; i++) {
            if (deviceArray[i].uuid.equals(fromItem.uuid)) {
                deviceArray[i].pendSlave = "slave";
                deviceArray[i].Router = toItem.uuid;
                deviceArray[i].RouterAlias = toItem.Name;
                break;
            }
        }

        final List<DeviceItem> items = deviceAdapter.sortDevices(Arrays.asList(deviceArray));
        if (uiHandler == null)
            return;
        uiHandler.post(() -> applyDeviceListFromDrag(items));
        final Timer timer = new Timer();
        final long start = System.currentTimeMillis();
        //每隔5秒检测一次：超过35秒则失败，在master的slave列表中找到该设备则成功
        timer.scheduleAtFixedRate(new java.util.TimerTask() {
            public void run() {
                uiHandler.post(() -> {
                    long now = System.currentTimeMillis();
                    // The timeout resets checkingRouter, refreshes the list and reports the
                    // multi-room timeout text.
                    if ((now - start >= 35000)) {
                        timer.cancel();
                        checkingRouter = false;
                        refreshList();

                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                        String warning1 = StringDrawableResolver.resolveString("devicelist_Multi_room_mode_timed_out__refresh_system");
                        WAApplication.instance.showToast(getActivity(), true, warning1);
                        operating = false;
                        WAApplication.instance.hasPendingUpdate = true;
                        return;
                    }

                    if (checkingRouter) return;
                    checkingRouter = true;

                    DeviceGroupActions.getSlaveList(toItem, new DeviceGroupActions.SlaveListCallback() {
                        @Override
                        public void onSuccess(List<DeviceItem> slaves) {
                            boolean isSuccess = false;
                            DeviceItem matched = null;
                            for (int i = 0; i < slaves.size(); i++) {
                                matched = slaves.get(i);
                                // Unlike waitForMaster, only the uuid is matched here; the mask
                                // state is not checked.
                                if (matched.uuid.equals(fromItem.uuid)) {
                                    isSuccess = true;
                                    break;
                                }
                            }
                            if (isSuccess) {
                                timer.cancel();
                                // The AppConfig flag is read once, so the volume copy before
                                // updateDevice and the syncVolume request after it follow the same
                                // value.
                                boolean needChange = AppConfig.needChangeSlaveVolume;
                                DebugLog.logUi("needChangeSlaveVolume =  " + AppConfig.needChangeSlaveVolume);
                                SlaveDeviceRegistry.getInstance().addDevice(matched.uuid, matched);
                                if (needChange) {
                                    matched.devInfoExt.setDlnaCurrentVolume(toItem.devInfoExt.getDlnaCurrentVolume());
                                }
                                WAApplication.serviceManager.updateDevice(matched);
                                WAApplication.serviceManager.notifyDeviceChanged(matched.uuid);
                                /** 同步音量 **/
                                if (needChange) {
                                    syncVolume(toItem, matched);
                                }
                                refreshList();
                                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                                String warning1 = StringDrawableResolver.resolveString("devicelist_Multi_room_mode_successful");
                                WAApplication.instance.showToast(getActivity(), true, warning1);
                                operating = false;
                                WAApplication.instance.hasPendingUpdate = true;
                            }
                            checkingRouter = false;
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Errors also refresh the list, unlike in waitForMaster, and then free
                            // the flag so polling continues.
                            refreshList();
                            checkingRouter = false;
                        }
                    });
                });
            }
        }, 3000, 5000);
    }

    /**
     * 将slave从中exit出来  从除fromItem拖至toItem 导致的大房间变化。
     * 责任：
     * 若fromItem为master
     * 1，UI修改
     * 2,给list中的所有slave发送大房间改变指令  如果本地查询到大房间中有slave，等待大房间中所有slave都找到master
     * 3，将list中的所有slave加入到底部 并清除session pool中的session
     * 若fromItem为slave，此时toItem为base
     * 1,UI修改
     * 2,修改本地的大房间列表 list列表修改router
     * 3,发送请求（一次修改）从大房间中该除一个
     * 3,如果本地查询到大房间中有slave，等待大房间中所有slave都找到master
     */
    private void exitGroup(boolean isMasterItem, DeviceItem fromItem, DeviceItem toItem) {
        // Builds the list of devices leaving their group and shows them at once as separate
        // masters. It then sends the exit commands and hands off to waitForGroupResult.
        DebugLog.logUi("doExitGroup");

        if (isMasterItem) {
            List<DeviceItem> slaves = SlaveDeviceRegistry.getInstance().getDevicesByRouter(fromItem.uuid);
            // A master with no slaves has nothing to exit: operating is cleared, the list is
            // refreshed right away, and groupOperating is not set.
            if (slaves.size() == 0) {
                operating = false;
                refreshList();
                return;
            }
        }

        groupOperating = true;

        /**生成List包含要删的deviceItems**/
        List<DeviceItem> list = new ArrayList<>();
        // For a dragged master, the list holds all slaves whose Router is the master's uuid. For a
        // dragged slave, it holds only that device, and only when its master toItem is known.
        if (isMasterItem) {
            list.addAll(SlaveDeviceRegistry.getInstance().getDevicesByRouter(fromItem.uuid));
        } else {
            if (toItem != null) {
                list.addAll(Arrays.asList(fromItem));
            }
        }

        /**生成 前端排序的列表**/
        List<DeviceItem> tmpDevices = new ArrayList<>();
        for (int i = 0; i < deviceArray.length; i++) {
            tmpDevices.add(deviceArray[i].cloneVal());
        }
        /** 该改的都改了**/
        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < tmpDevices.size(); j++) {
                DeviceItem tmpDevice = tmpDevices.get(j);
                if (tmpDevice.uuid.equals(list.get(i).uuid)) {
                    tmpDevice.pendSlave = "master";
                    // Each leaving device becomes "master" with a placeholder Router built from
                    // the current millis, "pos" and its index, such as "<millis>pos3" with alias
                    // "RouterAlias3". This way no two leaving devices share a Router value.
                    tmpDevice.Router = System.currentTimeMillis() + "pos" + j;
                    tmpDevice.RouterAlias = "RouterAlias" + j;
                }
            }
        }

        final List<DeviceItem> items = deviceAdapter.sortDevices(tmpDevices);
        if (uiHandler == null) return;
        uiHandler.post(() -> applyDeviceListAfterDrop(items));
        // Pending updates stay blocked until waitForGroupResult restores the flag.
        WAApplication.instance.hasPendingUpdate = false;

        if (isMasterItem) {
            List<DeviceItem> slaves = SlaveDeviceRegistry.getInstance().getDevicesByRouter(fromItem.uuid);
            for (DeviceItem slave : slaves) {
                // For each slave: send the exit through the master with the slave's IP, drop its
                // session and its master-registry entry, and notify a change for the master's
                // uuid.
                DeviceGroupActions.exitGroup(fromItem, slave.IP, null);
                DeviceSessionPool.getInstance().removeSession(slave.uuid);
                MasterDeviceRegistry.getInstance().removeDeviceByUuid(slave.uuid);
                WAApplication.serviceManager.notifyDeviceChanged(fromItem.uuid);
            }
            waitForGroupResult(slaves, true);
        } else {
            if (toItem != null) {
                DeviceGroupActions.exitGroup(toItem, fromItem.IP, null);
                // These statics identify the exit for waitForGroupResult's single-slave branch.
                pendingMasterUuid = toItem.uuid;
                pendingSlaveUuid = fromItem.uuid;
                waitForGroupResult(Arrays.asList(fromItem), false);
            }
        }
    }

    private void unregisterWifiReceiver() {
        // Unregisters wifiReceiver only if registerWifiReceiver registered it; called from
        // onDestroy.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(wifiReceiver);
        }
    }

    /**
     * Opens the link-device page with extra nobt=home, but only while
     * MusicContentPagersActivity.pageSwitching is true.
     */
    private void openLinkDevice() {
        if (!MusicContentPagersActivity.pageSwitching) return;
        Intent intent = new Intent(getActivity(), LinkDeviceAddActivity.class);
        intent.putExtra("nobt", "home");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_stay);
    }

    /**
     * Joins master src to toItem's group. It fetches toItem's Wi-Fi security, stores the password
     * in devStatus.psk, and reloads toItem's properties first when WifiChannel is "0". Then it
     * calls connectMasterAp and waitForSlave. Both failure paths clear checkingRouter and
     * operating, refresh, hide the dialog, show the multi-room timeout text and restore
     * hasPendingUpdate.
     */
    private void startWpsServer(DeviceItem src, DeviceItem toItem) {
        DebugLog.logUi("doStartWPSServer fromItem=" + src.Name + "   toItem=" + toItem.Name);
        String strLoading = StringDrawableResolver.resolveString("devicelist_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strLoading);
        DeviceGroupActions.getWifiSecurity(toItem, new DeviceGroupActions.WifiSecurityCallback() {
            @Override
            public void onSecurityInfo(String password, String mode) {
                toItem.devStatus.psk = password;
                // On a channel of "0", the fetched DeviceProperty becomes toItem.devStatus before
                // connectMasterAp runs.
                if (toItem.devStatus.WifiChannel.equals("0")) {
                    DeviceController.getDeviceProperty(toItem, new DeviceController.PropertyCallback() {
                        @Override
                        public void onSuccess(String source, DeviceProperty newStatus) {
                            toItem.devStatus = newStatus;
                            DeviceConnector.connectMasterAp(src, toItem);
                            waitForSlave(src, toItem);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            checkingRouter = false;
                            refreshList();

                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                            String warning1 = StringDrawableResolver.resolveString("devicelist_Multi_room_mode_timed_out__refresh_system");
                            WAApplication.instance.showToast(getActivity(), true, warning1);
                            operating = false;
                            WAApplication.instance.hasPendingUpdate = true;
                        }
                    });
                } else {
                    DeviceConnector.connectMasterAp(src, toItem);
                    waitForSlave(src, toItem);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                checkingRouter = false;
                refreshList();

                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                String warning1 = StringDrawableResolver.resolveString("devicelist_Multi_room_mode_timed_out__refresh_system");
                WAApplication.instance.showToast(getActivity(), true, warning1);
                operating = false;
                WAApplication.instance.hasPendingUpdate = true;
            }
        });
    }

    /**
     * Shows the empty-state texts, the add-speaker button and the tips. deviceListView's
     * visibility is left as it is.
     */
    private void showNoDevices() {//赋值UI
        noDeviceText.setText(getString(R.string.marshall_adddevice_NO_DEVICES_FOUND));
        noDeviceHintText.setText(getString(R.string.marshall_adddevice_Pull_down_to_refresh_));
        noDeviceLayout.setVisibility(View.VISIBLE);
        addSpeakerButton.setVisibility(View.VISIBLE);
        noSpeakerTipsView.setVisibility(View.VISIBLE);
    }

    /**
     * 获取目标master的WiFi密码后，将slave加入其分组
     */
    private void joinWithPsk(DeviceItem devA, DeviceItem devB, DeviceItem devC) {

        // devA is the dragged slave, devB its current master and devC the target master (see
        // handleDragAp). devC's Wi-Fi password is stored before connectMultiroomAp, then
        // waitForSlave polls devC's slave list for devA. Errors reset state the same way as in
        // startWpsServer.
        String strLoading = StringDrawableResolver.resolveString("devicelist_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strLoading);
        DeviceGroupActions.getWifiSecurity(devC, new DeviceGroupActions.WifiSecurityCallback() {
            @Override
            public void onSecurityInfo(String password, String mode) {
                devC.devStatus.psk = password;
                DeviceConnector.connectMultiroomAp(devA, devB, devC);
                waitForSlave(devA, devC);
            }

            @Override
            public void onError(Throwable throwable) {
                checkingRouter = false;
                refreshList();

                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                String warning1 = StringDrawableResolver.resolveString("devicelist_Multi_room_mode_timed_out__refresh_system");
                WAApplication.instance.showToast(getActivity(), true, warning1);
                operating = false;
                WAApplication.instance.hasPendingUpdate = true;
            }
        });
    }

    /**
     * Shows the no-Wi-Fi state: texts set, tips and add button hidden, list made invisible. Does
     * nothing unless pageSwitching is true.
     */
    private void showNoConnection() {
        if (!MusicContentPagersActivity.pageSwitching) return;
        noDeviceText.setText(getString(R.string.marshall_adddevice_NO_CONNECTION));
        noDeviceHintText.setText(getString(R.string.marshall_adddevice_We_couldn_t_connect_to_Wi_Fi__Please_check_your_settings_and_then_try_again_));

        noDeviceLayout.setVisibility(View.VISIBLE);
        noSpeakerTipsView.setVisibility(View.GONE);

        addSpeakerButton.setVisibility(View.GONE);
        deviceListView.setVisibility(View.INVISIBLE);
    }

    /**
     * 查找拖动列表中对应uuid的item view
     */
    private ViewGroup findDragView(String uuid) {
        // Walks the visible rows from last to first and returns a row's first child when its
        // ViewHolder tag has the wanted uuid. A row whose tag is missing or not a ViewHolder
        // throws, and the exception is swallowed, so that row is skipped. Null means the row is
        // not on screen.
        int first = dragListView.getFirstVisiblePosition();
        for (int i = dragListView.getLastVisiblePosition() - first; i >= 0; i--) {
            try {
                ViewGroup itemView = (ViewGroup) dragListView.getChildAt(i);
                if (itemView != null) {
                    ViewGroup contentView = (ViewGroup) itemView.getChildAt(0);
                    if (contentView != null && ((ViewHolder) contentView.getTag()).uuid.equals(uuid)) {
                        return contentView;
                    }
                }
            } catch (Exception e) {

            }
        }
        return null;
    }

    @Override
    public void findViews() {
        // Binds views, creates the menu and device adapters, and sets up the drag list.
        // onCreateView runs this on every view creation, so the adapters are recreated each time.
        headerRight = rootView.findViewById(R.id.header_right);
        addSpeakerButton = rootView.findViewById(R.id.btn_add_speaker_direct);
        noDeviceText = rootView.findViewById(R.id.txt_no_device);
        noDeviceHintText = rootView.findViewById(R.id.txt_no_device_hint);
        titleView = rootView.findViewById(R.id.vtitle);
        deviceSizeView = rootView.findViewById(R.id.txt_dev_size);
        backButton = rootView.findViewById(R.id.vback);
        headerView = rootView.findViewById(R.id.vheader);
        noDeviceLayout = rootView.findViewById(R.id.layout_no_device);
        drawerLayout = rootView.findViewById(R.id.drawer_layout);
        menuListView = rootView.findViewById(R.id.menu_list);
        menuBackButton = rootView.findViewById(R.id.imgbtn_back);
        refreshLayout = rootView.findViewById(R.id.swipe_layout);
        noSpeakerTipsView = rootView.findViewById(R.id.tv_no_speaker_tips);
        /** menu list init ***/
        menuAdapter = new MenuListAdapter(getActivity(), buildMenuItems());
        menuListView.setAdapter(menuAdapter);
        /** menu list init end**/
        knowView = rootView.findViewById(R.id.vimg_know);
        firstStartLayout = rootView.findViewById(R.id.vfirst_start_layout);
        // Must run before bindListeners, which installs the drag and drop listeners on
        // dragListView.
        initDragList();
        deviceListView = rootView.findViewById(R.id.list_dev);
        deviceAdapter = new DeviceListAdapter(getActivity(), this);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.getRefreshableView().setDivider(null);
        // Only pull-down refresh is enabled; onPullUpToRefresh in bindListeners is empty.
        deviceListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // The observer only hides the empty layout when items exist. Showing it is left to
        // showNoDevices and showNoConnection.
        deviceAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (deviceAdapter.getCount() != 0) {
                    noDeviceLayout.setVisibility(View.GONE);
                }
            }
        });

        resetLayoutState();

        // refreshDevices ends in showDeviceState, which chooses between the no-connection,
        // link-device and list views from the Wi-Fi and Bluetooth flags.
        refreshDevices();
    }

    private void onDragMove(int from, int to) {
        // A move only previews the result. isNetworkOffline selects handleDragAp, otherwise
        // handleDragNoneAp, both with dragDrop false.
        DebugLog.logTagged("HOME_PAGE", "drag from to = " + from + "   " + to);
        if (WAApplication.instance.isNetworkOffline) {
            handleDragAp(from, to, false);
        } else {
            handleDragNoneAp(from, to, false);
        }
    }

    private void onDragDrop(int from, int to) {
        // A drop uses the same routing with dragDrop true, which is when group requests are sent.
        if (WAApplication.instance.isNetworkOffline) {
            handleDragAp(from, to, true);
        } else {
            handleDragNoneAp(from, to, true);
        }
    }

    private void applyDeviceList(List<DeviceItem> devices) {
        // Master names are cached from the display list still on screen, before the adapter
        // switches to the optimistic devices. masterNames therefore keeps the names from before
        // the change.
        List<DeviceItem> deviceList = deviceAdapter.buildDisplayList();
        dragListView.removeAllViewsInLayout();
        cacheMasterNames(deviceList);
        deviceAdapter.setDevices(devices);
        deviceAdapter.notifyDataSetChanged();

        checkDeviceState();
    }

    private void applyDeviceListFromDrag(List<DeviceItem> devices) {
        // Same steps as applyDeviceList; called from waitForSlave.
        List<DeviceItem> deviceList = deviceAdapter.buildDisplayList();
        dragListView.removeAllViewsInLayout();
        cacheMasterNames(deviceList);
        deviceAdapter.setDevices(devices);
        deviceAdapter.notifyDataSetChanged();

        checkDeviceState();
    }

    private void applyDeviceListAfterDrop(List<DeviceItem> devices) {
        // Same steps as applyDeviceList; called from exitGroup.
        List<DeviceItem> deviceList = deviceAdapter.buildDisplayList();
        dragListView.removeAllViewsInLayout();
        cacheMasterNames(deviceList);
        deviceAdapter.setDevices(devices);
        deviceAdapter.notifyDataSetChanged();

        checkDeviceState();
    }

    /**
     * 刷新前的 名称保存好了
     */
    public void cacheMasterNames(List<DeviceItem> mList) {
        // Skips null items, items without a uuid and the two end-release placeholder rows, and
        // records Name for each item whose pendSlave is "master".
        for (int i = 0; i < mList.size(); i++) {
            DeviceItem deviceItem = mList.get(i);
            if (deviceItem == null || deviceItem.uuid == null) continue;
            if (deviceItem.uuid.equals("end release remain uuid") || deviceItem.uuid.equals("end release first uuid"))
                continue;
            if (deviceItem.pendSlave.equals("master")) {
                masterNames.put(deviceItem.uuid, deviceItem.Name);
            }
        }
    }

    /**
     * 更新一台device
     *
     * @param action
     * @param itemPosition
     * @param holder
     * @param device
     */
    public void updateDragUi(MessageDataItem msg, String action, int itemPosition, ViewHolder holder, DeviceItem device) {
        // Repaints one row according to action. updateDragItemView calls it with the row's holder,
        // its visible index and the registry's DeviceItem.
        DebugLog.logTagged("M23", "in   broaAction");
        if (deviceAdapter == null) {
            return;
        }
        /**更新某条item 完整的数据**/
        if (action.equals("Action_Update_DragUI_All")) {
            deviceAdapter.bindDeviceState(holder, device, itemPosition, false);
        } else if (action.equals("Action_Update_DragUI_AlbumInfo")) {
            deviceAdapter.bindDeviceState(holder, device, itemPosition, true);
        } else if (action.equals("Action_Update_DragUI_Volume")) {
            // In offline mode the volume is read from the DeviceItem. Otherwise msg.obj must hold
            // an Integer percentage, which goes to updateVolumeBar.
            if (WAApplication.instance.isNetworkOffline) {
                deviceAdapter.updateVolumeBar(holder, device, itemPosition);
            } else {
                Integer m = (Integer) msg.obj;
                updateVolumeBar(holder, m.intValue());
            }
        } else if (action.equals("Action_Update_DragUI_Version")) {
            deviceAdapter.checkUpdateIcon(holder, device, itemPosition);
        } else if (action.equals("Action_Update_DragUI_Battery")) {
            //updateBatteryView
        } else if (action.equals("Action_Update_DragUI_Channel")) {
            deviceAdapter.refreshChannelBar(holder, device, itemPosition);
        } else {
            // Any other action gets a full bind with the album flag set, the same as the
            // album-info action.
            deviceAdapter.bindDeviceState(holder, device, itemPosition, true);
        }
    }


    /*
    请求更新设备列表
     */
    public synchronized void requestRefresh() {
        // Synchronized, and it posts to refreshHandler, so the rebuild runs on the main thread
        // whoever the caller is. BLE callbacks and the delayed refresh message both land here.
        DebugLog.logTagged("HOME_PAGE", "refreshDevices  +++2");
        if (refreshHandler == null)
            return;
        refreshHandler.post(() -> refreshAdapterFromCache());
    }

    public void refreshList() {
        // Posts refreshAdapter to uiHandler. Drag, timer and observer paths use this; BLE
        // callbacks and the refresh message use requestRefresh.
        if (uiHandler == null)
            return;
        uiHandler.post(() -> refreshAdapter());
    }

    /**
     * 刷新设备列表的显示状态
     **/
    public void checkDeviceState() {
        // Decides between the empty, no-connection and list views, and picks a default selected
        // device. Does nothing during a group exit or while wifiEnabled is false.
        if (groupOperating) {
            return;
        }
        DebugLog.logTagged("HOME_PAGE", logTag + "curWifiStatus:" + wifiEnabled);
        /**WiFi未开启**/
        if (!wifiEnabled) {
            return;
        }

        /**显示NO_DEVICE，3s后再检查一次**/
        if (MasterDeviceRegistry.getInstance().hasDevices() == false && BleScanManager.INSTANCE.getBackupDevices().size() == 0) {
            // With no masters and no BLE backups: clears the menu's selected uuid, shows the empty
            // state, and starts a one-off thread that checks again later.
            MenuSlideManager.getInstance().updateUuid(null);
            showNoDevices();
            Thread checkTask = new Thread() {
                @Override
                public void run() {
                    int i = 0;
                    // The counter increments before each one-second sleep. After the third sleep
                    // (about 3 s) checkState is posted once; one more sleep follows, so the thread
                    // ends after about 4 s.
                    while (i <= 3) {
                        i = i + 1;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (refreshHandler != null && i == 3) {
                            refreshHandler.post(() -> checkState());
                        }
                    }
                }

                private void checkState() {
                    // Skipped while FirmwareChecker.stopped or the pager activity is paused.
                    // Otherwise the view is chosen from the current Wi-Fi flag and the adapter
                    // count.
                    if (FirmwareChecker.stopped || MusicContentPagersActivity.paused)
                        return;

                    if (wifiEnabled && deviceAdapter.getCount() == 0) {
                        showNoDevices();
                    } else if (!wifiEnabled) {
                        showNoConnection();
                    } else if (wifiEnabled && deviceAdapter.getCount() > 0) {
                        showDeviceState();
                    }
                }
            };

            checkTask.start();
            return;
        }

        if (!FirmwareChecker.stopped && !MusicContentPagersActivity.paused)
            showDeviceState();


        /** 刷新左侧菜单当前选中device UI **/
        if (WAApplication.instance.activeDevice == null && MasterDeviceRegistry.getInstance().hasDevices() == true) {
            // With no active device yet, selects the first master row whose registry entry,
            // DeviceListHolder entry and session all exist and whose status is not a backup build.
            List<DeviceItem> deviceList = deviceAdapter.getDevices();
            if (deviceList != null && deviceList.size() > 0) {
                for (DeviceItem item : deviceList) {
                    if (!item.pendSlave.equals("master")) {
                        continue;
                    }
                    DeviceItem dev = MasterDeviceRegistry.getInstance().findDevice(item.uuid);

                    if (dev != null && dev.uuid != null && DeviceListHolder.getInstance().findDevice(dev.uuid) != null
                            && DeviceSessionPool.getInstance().getSession(dev.uuid) != null
                            && !item.devStatus.isBuildBackup()) {
                        deviceAdapter.selectDevice(dev, false, false);
                        break;
                    }
                }
            }
        }

    }

    /**
     * 更新音量条
     **/

    public void updateVolumeBar(ViewHolder holder, int percent) {
        // A pressed seek bar is left alone, so incoming updates do not move it under the user's
        // finger.
        if (holder.volumeSeek != null) {
            if (holder.volumeSeek.isPressed()) return;
            holder.volumeSeek.setProgress(percent);
        }
    }

    @Override
    public void onDevicesUpdated() {
        // Both BLE scanner callbacks go through requestRefresh, which merges the current BLE
        // backups on the main thread.
        requestRefresh();
    }

    @Override
    public void onDeviceFound(BleDevice device) {
        requestRefresh();
    }

    @Override
    public void bindListeners() {

        // Pull-down work is posted to refreshHandler. The spinner stops when the delayed message
        // fires 5000 ms after the scan restart.
        deviceListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshHandler.post(() -> {
                    clearScanAndRefresh();
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

        });


        menuBackButton.setOnClickListener(this::closeDrawer);
        menuListView.setOnItemClickListener((a, v, p, id) -> onMenuItemSelected(a, v, p, id));

        // 左上角返回按钮,其实是打开menulist
        backButton.setOnClickListener(this::openDrawer);

        // 直接打开LinkDeviceAddActivity
        addSpeakerButton.setOnClickListener(this::openLinkDeviceDirect);

        dragListView.setDragListener((from, to) -> onDragMove(from, to));
        dragListView.setDropListener((from, to) -> onDragDrop(from, to));

        // Holding this header area for 5000 ms opens the feedback dialog, and lifting earlier
        // cancels the pending runnable. The listener returns true, so it consumes every touch on
        // this view.
        headerRight.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        delayHandler.postDelayed(feedbackRunnable, 5000);
                        break;

                    case MotionEvent.ACTION_UP:
                        delayHandler.removeCallbacks(feedbackRunnable);
                        break;

                }
                return true;
            }
        });

    }

    private void closeDrawer(View view) {
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * menu 项点击响应
     */
    private void onMenuItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions 0 to 3 open HomeLeftMenuActivity with the matching FRAGMENT_TARGET, and
        // position 4 opens feedback directly. Any other position leaves target empty, so nothing
        // opens.
        String target = "";
        switch (position) {
            case 0:
                target = "MENU_SETTINGS";
                break;
            case 1:
                target = "MENU_HELP";
                break;
            case 2:
                target = "MENU_SHOP";
                break;
            case 3:
                target = "MENU_ABOUT";
                break;
            case 4:
                openFeedback();
                return;
            default:
                break;
        }
        if (!StringUtils.isEmpty(target)) {
            Intent intent = new Intent(getActivity(), HomeLeftMenuActivity.class);
            intent.putExtra("FRAGMENT_TARGET", target);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_stay);
        }
    }


    private void openDrawer(View view) {
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * 打开连接扬声器，直接打开LinkDeviceAddActivity
     */
    private void openLinkDeviceDirect(View view) {
        Intent intent = new Intent(getActivity(), LinkDeviceAddActivity.class);
        intent.putExtra("direct_link", "");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_stay);
    }


    /**
     * drag over
     */
    private synchronized void handleDragAp(int from, int to, boolean dragDrop) {
        // Drag handling for the offline (isNetworkOffline) case; the pendSlave values of the
        // dragged and target rows pick the action. Dropping on itself or on its own group cancels,
        // on another group's row joins it, and on the "end release" row exits. With dragDrop false
        // only the hint is redrawn; with true the request starts and operating is set. Exceptions
        // are printed and end the call.
        try {
            if (draggedItem == null) {
                return;
            }
            // 原始的state master slave
            String fromRouter = "";
            String fromUUID = "";
            String toMasterName = "";
            String toMasterUUID = "";
            fromRouter = draggedItem.Router;
            fromUUID = draggedItem.uuid;
            DebugLog.logUi("to = " + to);

            // to indexes the deviceArray snapshot taken in startDrag, which follows the adapter's
            // order when the drag began.
            DeviceItem dev = deviceArray[to];
            String uuid = dev.uuid;
            String router = dev.Router;
            String msg = "";

            if (to == from) {
                msg = cancelHint;
                operating = false;
            } else {
                // Example: a slave whose Router is M1 dropped on a slave row whose Router is M2
                // shows multiModeHint with M2's name. On drop it calls joinWithPsk with the
                // dragged item, M1's master entry and M2's master entry.
                if (draggedItem.pendSlave.equals("slave")) {
                    if (dev.pendSlave.equals("slave")) {
                        if (router.equals(fromRouter)) {
                            msg = cancelHint;
                            operating = false;
                        } else {
                            DeviceItem m = MasterDeviceRegistry.getInstance().findDevice(router);
                            msg = multiModeHint;
                            toMasterName = m.Name;
                            toMasterUUID = m.uuid;

                            if (dragDrop) {
                                operating = true;
                                DeviceItem f = MasterDeviceRegistry.getInstance().findDevice(fromRouter);
                                joinWithPsk(draggedItem, f, m);
                            }
                        }
                    } else if (dev.pendSlave.equals("master")) {
                        if (uuid.equals(fromRouter)) {
                            msg = cancelHint;
                            operating = false;
                        } else {
                            msg = multiModeHint;
                            toMasterName = dev.Name;
                            toMasterUUID = dev.uuid;
                            if (dragDrop) {
                                operating = true;
                                DeviceItem f = MasterDeviceRegistry.getInstance().findDevice(fromRouter);
                                joinWithPsk(draggedItem, f, dev);
                            }
                        }
                    } else if (dev.pendSlave.equals("end release")) {
                        // A slave dropped on the end-release row leaves its group. The exit starts
                        // only when its master entry is found; otherwise nothing is sent.
                        msg = exitHint;
                        if (dragDrop) {
                            DeviceItem f = MasterDeviceRegistry.getInstance().findDevice(fromRouter);
                            if (f != null) {
                                operating = true;
                                exitGroup(false, draggedItem, f);
                            }
                        }
                    }
                } else if (draggedItem.pendSlave.equals("master")) {
                    // A master dropped on a slave of another group, or on another master, joins
                    // that group through startWpsServer. Dropping on its own slave or on itself
                    // cancels.
                    if (dev.pendSlave.equals("slave")) {
                        if (router.equals(fromUUID)) {
                            msg = cancelHint;
                            operating = false;
                        } else {
                            DeviceItem m = MasterDeviceRegistry.getInstance().findDevice(router);
                            msg = multiModeHint;
                            toMasterName = m.Name;
                            toMasterUUID = m.uuid;
                            if (dragDrop) {
                                operating = true;
                                startWpsServer(draggedItem, m);
                            }
                        }
                    } else if (dev.pendSlave.equals("master")) {
                        if (uuid.equals(fromUUID)) {
                            msg = cancelHint;
                            operating = false;
                        } else {
                            msg = multiModeHint;
                            toMasterName = dev.Name;
                            toMasterUUID = dev.uuid;
                            if (dragDrop) {
                                operating = true;
                                startWpsServer(draggedItem, dev);
                            }
                        }
                    } else if (dev.pendSlave.equals("end release")) {
                        // A master dropped on the end-release row releases all its slaves through
                        // exitGroup with isMasterItem true.
                        msg = exitHint;
                        if (dragDrop) {
                            operating = true;
                            exitGroup(true, draggedItem, null);
                        }
                    }
                }
            }

            // Only moves redraw the floating hint; AppConfig.varoMode picks which row-layout
            // helper does it.
            if (!dragDrop) {
                if (AppConfig.varoMode) {
                    updateVaroDragView(msg, toMasterName);
                } else {
                    updateDragView(msg, toMasterName);
                }
                showDragHint(to, msg, toMasterName, toMasterUUID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 无线 拖动 时更改view
     */
    private void updateDragView(String msg, String toMasterName) {
        // Writes msg into the dragged row's vmenu_setting text and hides its mask view. For master
        // or masked rows, the menu and mask views are the content view's first two children; for
        // other rows they sit one level deeper, inside child 0.
        DebugLog.logUi("updateDragView");
        try {
            if (msg.equals(multiModeHint)) {
                // multiModeHint is used as a format string, with the target master's name as its
                // argument.
                msg = String.format(msg, toMasterName);
            }
            if (draggedItem != null) {
                ViewGroup itemView = findDragView(draggedItem.uuid);
                if (itemView != null) {
                    if (draggedItem.pendSlave.equals("master") || draggedItem.pendMask.equals("mask")) {
                        // master or mask
                        View menuView = itemView.getChildAt(0);
                        View maskView = itemView.getChildAt(1);
                        maskView.setVisibility(View.INVISIBLE);
                        TextView menuText = (TextView) menuView
                                .findViewById(R.id.vmenu_setting);
                        menuText.setText(msg);
                        menuText.setVisibility(View.VISIBLE);
                    } else {
                        View menuView = ((ViewGroup) itemView.getChildAt(0)).getChildAt(0);
                        View maskView = ((ViewGroup) itemView.getChildAt(0)).getChildAt(1);
                        maskView.setVisibility(View.INVISIBLE);
                        TextView menuText = menuView.findViewById(R.id.vmenu_setting);
                        menuText.setText(msg);
                        menuText.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示
     */
    private void showDeviceState() {
        // Order matters: no Wi-Fi shows the no-connection state before Bluetooth is checked, and
        // Bluetooth off opens the link page instead of the list.
        if (!wifiEnabled) {
            showNoConnection();
            return;
        }

        if (!bluetoothEnabled) {
            openLinkDevice();
            return;
        }

        noDeviceLayout.setVisibility(View.GONE);
        deviceListView.setVisibility(View.VISIBLE);
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Reset the ble devices to adapter
     */
    private void importBleDevices(final List<DeviceItem> upnpDevices, final LinkedHashMap<String, BleConfigFrame> bleDevices) {
        // Posts the merge to refreshHandler, so it runs after the caller's current main-thread
        // work; importToAdapter applies its own guards.
        DebugLog.logTagged("HOME_PAGE", "ble importToAdapter start!   +++3");
        refreshHandler.post(() -> importToAdapter(upnpDevices, bleDevices)
        );
    }

    /**
     * 无线 拖动 时更改view
     */
    private void updateVaroDragView(String msg, String toMasterName) {
        try {
            // Same as updateDragView, and it also hides the sortview_selectbackground layer when
            // the row has one.
            DebugLog.logUi("updateVaroDragView");
            if (msg.equals(multiModeHint)) {
                msg = String.format(msg, toMasterName);
            }
            if (draggedItem != null) {
                ViewGroup itemView = findDragView(draggedItem.uuid);
                if (itemView != null) {
                    if (draggedItem.pendSlave.equals("master") || draggedItem.pendMask.equals("mask")) {
                        // master or mask
                        View menuView = itemView.getChildAt(0);
                        View maskView = itemView.getChildAt(1);
                        maskView.setVisibility(View.INVISIBLE);
                        RelativeLayout selectView = itemView.findViewById(R.id.sortview_selectbackground);
                        if (selectView != null)
                            selectView.setVisibility(View.INVISIBLE);
                        TextView menuText = menuView.findViewById(R.id.vmenu_setting);
                        menuText.setText(msg);
                        menuText.setVisibility(View.VISIBLE);
                    } else {
                        View menuView = ((ViewGroup) itemView.getChildAt(0)).getChildAt(0);
                        View maskView = ((ViewGroup) itemView.getChildAt(0)).getChildAt(1);
                        maskView.setVisibility(View.INVISIBLE);
                        RelativeLayout selectView = itemView.findViewById(R.id.sortview_selectbackground);
                        if (selectView != null)
                            selectView.setVisibility(View.INVISIBLE);
                        TextView menuText = menuView.findViewById(R.id.vmenu_setting);
                        menuText.setText(msg);
                        menuText.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 无线网 拖动 时更改view
     */
    private void handleDragNoneAp(int from, int to, boolean dragDrop) {
        // Drag handling when the network is not offline. operating is cleared first, so only a
        // drop that starts a request sets it again. Only a slave, or an item whose IP differs from
        // AppConfig.deviceApAddress, is handled; other items are ignored.
        DebugLog.logUi("handleDragItemWithNoneAP");
        operating = false;
        try {
            if (draggedItem == null)
                return;
            if (draggedItem.pendSlave.equals("slave") || (!draggedItem.IP.equals(AppConfig.deviceApAddress))) {
                String router = draggedItem.Router;
                // A device with no Router is treated as belonging to the master whose IP in
                // uuidToIp is the soft-AP address. If no entry has that IP, router stays empty and the
                // lookup below finds nothing.
                if (TextUtils.isEmpty(router)) {
                    for (Map.Entry<String, String> item : MasterDeviceRegistry.uuidToIp.entrySet()) {
                        if (item.getValue() != null && item.getValue().equals(AppConfig.deviceApAddress)) {
                            router = item.getKey();
                            break;
                        }
                    }
                }

                DeviceItem dev = deviceArray[to];
                DeviceItem master = MasterDeviceRegistry.getInstance().findDevice(router);

                String toMasterName = master.Name;
                String toMasterUUID = master.uuid;

                String msg = cancelHint;//拖动取消

                // A masked item dropped on a master row or on an unmasked slave calls
                // removeFromGroup with the resolved master. An unmasked item dropped on the
                // end-release row calls addToGroup. Any other target keeps the cancel hint and
                // sends nothing.
                if (draggedItem.pendMask.equals("mask")) {
                    if (dev.pendSlave.equals("master")) {
                        msg = multiModeHint;//multiModeHint：Release to Multi-mode with _____
                        if (dragDrop) {
                            operating = true;
                            removeFromGroup(draggedItem, master);
                        }
                    } else if (dev.pendSlave.equals("slave") && dev.pendMask.equals("unmask")) {
                        msg = multiModeHint;
                        if (dragDrop) {
                            operating = true;
                            removeFromGroup(draggedItem, master);
                        }
                    }
                } else if (draggedItem.pendMask.equals("unmask")) {
                    DebugLog.logError("dragdrop", "from unmask --->" + dev.pendSlave);
                    if (dev.pendSlave.equals("end release")) {
                        msg = exitHint;
                        if (dragDrop) {
                            operating = true;
                            addToGroup(draggedItem, master);
                        }
                    }
                }

                // As in handleDragAp, only moves redraw the hint.
                if (!dragDrop) {
                    if (AppConfig.varoMode) {
                        updateVaroDragView(msg, toMasterName);
                    } else {
                        updateDragView(msg, toMasterName);
                    }
                    showDragHint(to, msg, toMasterName, toMasterUUID);
                }
            }
        } catch (Exception e) {

        }
    }

    // 获取菜单列表数据
    private List<AppIcon> buildMenuItems() {
        // Builds the side menu from two parallel string arrays: names are resource keys resolved
        // to text, and images are drawable names, so imgs needs at least as many entries as names.
        // A feedback entry with icon menu_004 is appended last.
        AppIcon item;
        String[] names = StringDrawableResolver.getStringArray(R.array.lt_menu_items_str);
        String[] imgs = StringDrawableResolver.getStringArray(R.array.lt_menu_items_img);
        List<AppIcon> itemAdapter = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            item = new AppIcon();
            item.name = StringDrawableResolver.resolveString(names[i]);
            item.icon = StringDrawableResolver.getDrawable(WAApplication.instance, 0, imgs[i]);
            itemAdapter.add(item);
        }

        // feedback
        item = new AppIcon();
        item.name = StringDrawableResolver.resolveString("Feedback");
        item.icon = StringDrawableResolver.getDrawable(WAApplication.instance, 0, "menu_004");
        itemAdapter.add(item);

        return itemAdapter;
    }


    private void initEmpty() {

    }


    private void initDragList() {
        // Needs rootView already inflated; bindListeners relies on dragListView being set here.
        dragListView = rootView.findViewById(R.id.vdslv);

        // With dragging locked, no drag manager is created or installed. Otherwise the same
        // manager is both the float view manager and the touch listener, and dragging follows
        // dragEnabled.
        if (AppConfig.dragLocked) {
            dragListView.setDragEnabled(false);
        } else {
            dragManager = createDragManager(dragListView);
            dragListView.setFloatViewManager(dragManager);
            dragListView.setOnTouchListener(dragManager);
            dragListView.setDragEnabled(dragEnabled);
        }

        // Items are not switched during a drag. The padding is 10 raw pixels on every side, not
        // dp.
        dragListView.setSwitchItemNow(false);
        dragListView.setPadding(10, 10, 10, 10);
    }

    /**
     * Returns a controller whose float view is a bitmap copy of the dragged row. Its startDrag
     * snapshots the list and can veto the drag. Its float-view teardown refreshes the list when no
     * drop action is running, and taps on a row are forwarded to its album image.
     */
    public DragSortController createDragManager(final DragSortListView listView) {
        DragSortController dragManager = new DragSortController(listView) {

            private Bitmap floatBitmap = null;
            private ImageView floatImage = null;
            private FrameLayout floatFrame = null;
            private ImageView floatShadow = null;
            // Starts black and is replaced through the overridden setBackgroundColor.
            private int floatBgColor = 0xFF000000;
            private int dimColor = 0xAA000000;

            @Override
            public void onDestroyFloatView(View floatView) {
                DebugLog.logUi("onDestroyFloatView");
                if (floatView instanceof FrameLayout) {
                    ((FrameLayout) floatView).setBackgroundDrawable(null);
                }
                // The bitmap copied in onCreateFloatView is released here and draggedItem cleared,
                // so later drag callbacks find no dragged item.
                floatBitmap.recycle();
                floatBitmap = null;

                draggedItem = null;
                // With no drop action running, the list is rebuilt to undo the hint text and
                // hidden masks drawn during the move. When a request is pending, its wait method
                // refreshes when it ends.
                if (!operating) {
                    /** 刷新列表**/
                    WAApplication.instance.hasPendingUpdate = true;
                    refreshList();
                }
            }

            @Override
            public View onCreateFloatView(int position) {
                DebugLog.logUi("onCreateFloatView");
                // Child index of the pressed row is position plus header count minus first visible
                // position, for example 7 + 1 - 5 = child 3. Returns null when that row is off
                // screen.
                int count = position + listView.getHeaderViewsCount()
                        - listView.getFirstVisiblePosition();
                View itemView = listView.getChildAt(count);
                if (itemView == null) {
                    return null;
                }
                itemView.setPressed(false);

                // Create a copy of the drawing cache so that it does not get
                // recycled
                // by the framework when the list tries to clean up memory
                itemView.setDrawingCacheEnabled(true);
                floatBitmap = Bitmap.createBitmap(itemView.getDrawingCache());
                itemView.setDrawingCacheEnabled(false);

                // The frame and its two image views are created on the first drag and reused
                // afterwards.
                if (floatFrame == null) {
                    floatFrame = new FrameLayout(listView.getContext());
                    floatImage = new ImageView(getActivity());
                    floatShadow = new ImageView(getActivity());
                    floatFrame.addView(floatShadow);
                    floatFrame.addView(floatImage);
                }

                floatImage.setBackgroundColor(floatBgColor);
                floatImage.setPadding(0, 0, 0, 0);
                floatImage.setImageBitmap(floatBitmap);

                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(itemView.getWidth(), itemView.getHeight());
                imageParams.gravity = Gravity.CENTER;
                floatImage.setLayoutParams(imageParams);
                // This second background call replaces the floatBgColor set above, so the image
                // ends up with the percente_30_white colour.
                floatImage.setBackgroundColor(getResources().getColor(R.color.percente_30_white));

                floatShadow.setLayoutParams(imageParams);

                floatFrame.setBackgroundColor(floatBgColor);
                floatFrame.setPadding(0, 0, 0, 0);

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(itemView.getWidth(), itemView.getHeight());

                floatFrame.setLayoutParams(params);

                // The image is returned as the float view; the frame is sized to the row but is
                // not returned.
                return floatImage;
            }

            @Override
            public void setBackgroundColor(int color) {
                floatBgColor = color;
            }

            @Override
            public boolean startDrag(int position, int deltaX, int deltaY) {
                // Snapshots the adapter's items into deviceArray, each through cloneVal, and
                // records the dragged entry before deciding whether the drag may go on.
                deviceAdapter.showDropHint();
                DebugLog.logUi("startDrag(int position, int deltaX, int deltaY) = " + position + "    " + deltaX + "   " + deltaY);
                DeviceItem[] tmpArray = deviceAdapter.getDevices().toArray(new DeviceItem[]{});
                deviceArray = new DeviceItem[tmpArray.length];
                for (int i = 0; i < tmpArray.length; i++) {
                    deviceArray[i] = tmpArray[i].cloneVal();
                }
                draggedItem = deviceArray[position];
                // Counts real rows, ignoring the two end-release placeholders, and stops at 2.
                // With exactly one device there is nothing to group with, so the drag is
                // cancelled.
                int number = 0;
                for (DeviceItem deviceItem : deviceAdapter.getDevices()) {
                    if (!deviceItem.uuid.equals("end release first uuid") && !deviceItem.uuid.equals("end release remain uuid")) {
                        number++;
                        if (number >= 2) {
                            break;
                        }
                    }
                }
                if (number == 1) {
                    dragListView.cancelDrag();
                    return true;
                } else if (draggedItem != null && draggedItem.devStatus.isBuildBackup()) {
                    dragListView.cancelDrag();
                    deviceAdapter.showFirmwareError(draggedItem);
                    return true;
                }

                // An accepted drag sets operating and blocks pending updates until the drop's work
                // or onDestroyFloatView releases them.
                operating = true;
                WAApplication.instance.hasPendingUpdate = false;
                return super.startDrag(position, deltaX, deltaY);
            }
        };

        // Here we must set specified 'DragHandleId',the item container‘s
        // 'DragHandleId'
        dragManager.setNoDragHandleId(R.id.drag_handle_none);
        dragManager.setDragHandleId(R.id.drag_handle);
        dragManager.setClickRemoveId(R.id.click_remove);
        // The mode and enable values are read once here from sortFlag, sortEnabled, dragState and
        // sortMode.
        dragManager.setRemoveEnabled(sortFlag);
        dragManager.setSortEnabled(sortEnabled);
        dragManager.setDragInitMode(dragState);
        dragManager.setRemoveMode(sortMode);
        // Goes through the overridden setBackgroundColor and is stored as floatBgColor.
        dragManager.setBackgroundColor(0xFF000000);
        dragManager.setRowListener(new DragSortController.RowListener() {

            @Override
            public void onTap(int position) {
                // Taps are forwarded by clicking the row's album image. The visible child index is
                // position minus first visible position.
                View itemView = dragListView.getChildAt(position - dragListView.getFirstVisiblePosition());
                DebugLog.logTagged("WOCAO", "onSingleTapUp pos..." + position + " view: " + itemView);
                if (itemView != null) {
                    View img = itemView.findViewById(R.id.vsong_album);
                    if (img != null)
                        img.performClick();
                }
            }

            @Override
            public void onLongPress(int position) {
            }

        });

        return dragManager;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize fields used in drag and drop operation
        resources = WAApplication.instance.getResources();
        // The hints are resolved here, before any drag can compare them.
        cancelHint = StringDrawableResolver.resolveString("devicelist_Drag_and_drop_to_cancel");
        multiModeHint = StringDrawableResolver.resolveString("devicelist_Release_to_Multi_mode_with___");
        exitHint = StringDrawableResolver.resolveString("devicelist_Drag_and_drop_to_cancel");

        // Added here and removed in onDestroy; update receives play-state, right-fragment and
        // album-info messages.
        PlayStateNotifier.getInstance().addObserver(this);
        RightFragObservable.getInstance().addObserver(this);
        AlbumInfoNotifier.getInstance().addObserver(this);

        // register the wifi notify receiver
        registerWifiReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept when the view is recreated; a reused root is first detached
        // from its old parent so it can be returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_menu_content_right, null);
        } else {
            if (rootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            }
        }

        // findViews must run before bindListeners, which uses the views and adapters it creates.
        findViews();
        bindListeners();
        initData();

        return rootView;
    }

    @Override
    public void initData() {
        initEmpty();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: the scanner listener is removed and scanning stops while the
        // fragment is not in front.
        BleScanManager.INSTANCE.removeListener(this);
        stopBleScan();
    }

    /*
     *
     * 开始蓝牙扫描
     * */
    private void startBleScan() {
        // Does nothing when BLE scanning is disabled in AppConfig; otherwise it stops the
        // scanner's compare and search timers before starting a new scan.
        if (!AppConfig.bleScanEnabled) return;
        DebugLog.logTrace("HOME_PAGE", logTag + "ble startScan begin");

        BleScanManager bleManager = BleScanManager.INSTANCE;
        bleManager.stopCompareTimer();
        bleManager.stopSearchTimer();
        bleManager.startScan();
    }

    private void stopBleScan() {
        DebugLog.logTrace("HOME_PAGE", logTag + "stopScan!");
        BleScanManager.INSTANCE.stopScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the app is flagged paused, the activity is finished and the app shut down instead
        // of resuming.
        if (WAApplication.instance.isPaused) {
            if (getActivity() != null)
                getActivity().finish();
            WAApplication.instance.closeResources();
            WAApplication.instance.exitApp();
            return;
        }
        //开始扫描ＢＬＥ蓝牙
        BleScanManager bleManager = BleScanManager.INSTANCE;
        bleManager.addListener(this);
        // BLE caches are cleared before the refresh, so only devices found by the new scan get
        // merged.
        bleManager.getBackupDevices().clear();
        bleManager.getDevices().clear();
        refreshList();
        startBleScan();
    }

    @Override
    public void onDestroy() {
        DebugLog.logTagged("HOME_PAGE", "onDestroy，清空deviceMap");
        // Clears both BLE caches, then undoes onCreate: unregisters the receiver and removes the
        // three observers.
        LinkedHashMap<String, BleConfigFrame> bleDevices = BleScanManager.INSTANCE.getBackupDevices();
        bleDevices.clear();
        BleScanManager.INSTANCE.getDevices().clear();

        unregisterWifiReceiver();
        PlayStateNotifier.getInstance().deleteObserver(this);
        RightFragObservable.getInstance().deleteObserver(this);
        AlbumInfoNotifier.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void update(Observable observable, Object data) {
        // Null data is ignored. Album cover updates and device add or remove messages refresh the
        // list, the add and remove ones only when no drag operation is running. Per-row DragUI
        // actions repaint one row on uiHandler, and Action_Device_Refresh restarts the BLE scan as
        // a pull does.
        super.update(observable, data);
        if (data == null)
            return;
        if (data instanceof AlbumInfoMessage) {
            AlbumInfoMessage item = (AlbumInfoMessage) data;
            final MessageAlbumType type = item.getType();

            if (type == MessageAlbumType.TYPE_UPDATE_COVER_COMMON_BLURBG) {
                refreshList();
            }
        } else if (data instanceof MessageMenuRightFragObject) {
            MessageMenuRightFragObject object = (MessageMenuRightFragObject) data;
            final RightFragAction type = object.getType();
            if (type.action.equals("Action_Slave_Added") || type.action.equals("Action_Device_Added")) {
                if (!operating) refreshList();
            } else if (type.action.equals("Action_Slave_Removed") || type.action.equals("Action_Device_Removed")) {
                if (!operating) refreshList();
            } else if (type.action.equals("hide_group_devices_status") || type.action.equalsIgnoreCase("Action_Update_DragUI_Group_Volume")) {
            } else if (type.action.equals("Action_Device__Update_Status")) {
                if (uiHandler == null) return;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceAdapter != null) {
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else if (type.action.equals("Action_Update_DragUI_All")
                    || type.action.equals("Action_Update_DragUI_Volume")
                    || type.action.equals("Action_Update_DragUI_Version")
                    || type.action.equals("Action_Update_DragUI_Battery")
                    || type.action.equals("Action_Update_DragUI_AlbumInfo")
                    || type.action.equals("Action_Update_DragUI_Channel")) {
                // The message must carry a non-empty device uuid; the row lookup then runs on
                // uiHandler.
                MessageDataItem msg = (MessageDataItem) object.getMessage();
                String strDevUUID = msg.strDevUUID;
                if (strDevUUID == null || strDevUUID.length() <= 0)
                    return;
                if (uiHandler == null)
                    return;
                uiHandler.post(() -> updateDragItemView(strDevUUID, msg, type));
            } else if (type.action.equals("Action_Device_Refresh")) {
                DebugLog.logTagged("MARSHALL-UI", logTag + " " + "Action_Device_Refresh");
                refreshHandler.post(() -> clearScanAndRefresh()
                );
            }
        }
    }

    /*
     * From BLE scan to updated the device's view.
     * */
    private void importToAdapter(final List<DeviceItem> upnpDevices, final LinkedHashMap<String, BleConfigFrame> bleDevices) {
        // Applies refreshAdapter's foreground, reload, pin-check and group-exit guards. It then
        // shows the list early when BLE devices exist, gives the adapter the BLE devices before
        // the network devices, and updates the state views.
        if (!((WAApplication) getActivity().getApplication()).isAppInForeground())
            return;
        if (WAApplication.needsReload) return;
        if (MasterDeviceRegistry.pinCheckEnabled) return;
        if (groupOperating) return;

        dragListView.removeAllViewsInLayout();
        cacheMasterNames(upnpDevices);
        if(bleDevices!=null&&bleDevices.size()>0){
            showDeviceState();
        }
        deviceAdapter.setBleDevices(bleDevices);
        DebugLog.logTagged("HOME_PAGE", logTag + " importToAdapter, bleDevices:   +++4 " + bleDevices);
        deviceAdapter.setDevices(upnpDevices);
        DebugLog.logTagged("HOME_PAGE", logTag + " importToAdapter, upnpDevices:   +++5 " + upnpDevices);
        deviceAdapter.notifyDataSetChanged();
        checkDeviceState();
    }


    private void refreshAdapterFromCache() {
        // Only the pin check is tested here; importToAdapter applies the other guards when the
        // merge runs.
        if (MasterDeviceRegistry.pinCheckEnabled) return;

        deviceList = deviceAdapter.buildDisplayList();
        LinkedHashMap<String, BleConfigFrame> backupDevices = BleScanManager.INSTANCE.getBackupDevices();
        importBleDevices(deviceList, backupDevices);
    }

    private void refreshDevices() {
        // Leads only to showDeviceState; the list data itself arrives through refreshList or
        // requestRefresh.
        updateList();
    }

    /**
     * Posted on delayHandler 5000 ms after the header's right area is pressed, and removed when it
     * is released.
     */
    private Runnable feedbackRunnable = new Runnable() {
        @Override
        public void run() {
            showFeedbackDialog();
        }
    };

    private void updateList() {
        showDeviceState();
    }

    /**
     * Created without a looper argument, like uiHandler, and used only for the feedback long-press
     * timing.
     */
    final Handler delayHandler = new Handler();

}
