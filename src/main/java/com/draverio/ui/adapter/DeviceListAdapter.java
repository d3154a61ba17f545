/*
 * Backs the speaker list: it orders DeviceItem rows taken from the device registries and renders
 * each row with one of six layouts. buildDisplayList or sortDevices chooses an order that depends
 * on WAApplication.isNetworkOffline and appends placeholder rows. setDevices copies the result,
 * adds disconnected BLE rows and calls notifyDataSetChanged. getView picks a layout through
 * getItemViewType, fills a ViewHolder and hands it to the bind helpers for name, playback info,
 * volume, channel and asynchronous album art. Row clicks and seek-bar handlers act on device
 * sessions, the registries and broadcasts, and selecting a device makes it WAApplication's active
 * device before play control opens.
 */
package com.draverio.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.swipelayout.SwipeLayout;
import com.galsaza.action.DeviceGroupActions;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.netcheck.InternetAccessCallback;
import com.galsaza.action.netcheck.InternetAccessChecker;
import com.galsaza.action.upgrade.VersionNormalizer;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.service.DeviceSessionPool;
import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.SlaveDeviceRegistry;
import com.galsaza.service.delayvolume.DelayVolumeController;
import com.galsaza.service.delayvolume.DelayVolumeListener;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareChecker;
import com.galsaza.utils.FirmwareUpdateWithApp.ProductsXmlUpdater;
import com.galsaza.utils.LocaleHelper;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesdevconfig.DeviceConnectAPActivity;
import com.galsaza.view.pagesmsccenter.marshallplaycotrol.PlayControlGroupActivity2;
import com.galsaza.view.pagesmsccontent.MenuContentRightFragment;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.deviceinfo.DeviceOptionMenuActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.ble.model.BleConfigFrame;
import com.zoundindustries.marshallvoice.R;
import com.draverio.resources.StringDrawableResolver;
import com.draverio.ui.adapter.device.DeviceEntry;
import com.k.f.dialog.ConfirmDialog;
import com.lp.ble.manager.ConnectorListener;
import com.lp.ble.manager.LpBleServiceManager;
import config.AppConfig;
import config.ThemeColors;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class DeviceListAdapter extends BaseListAdapter {

    private int selectedCount = 0;

    /**
     * Must be an Activity: AlbumArtListener casts it to Activity to reach the UI thread, and
     * selectDevice casts it to MusicContentPagersActivity.
     */
    public Context context;
    public MenuContentRightFragment fragment;
    /**
     * Rows currently shown. setDevices clears and refills this same list object. getView reads the
     * rows at position and position + 1, and the type-3 row locks on this list while it scans it
     * for slaves.
     */
    public List<DeviceItem> devices = new ArrayList<>();
    /**
     * BLE devices by key, stored by setBleDevices. They become rows only on the next setDevices
     * call.
     */
    public LinkedHashMap<String, BleConfigFrame> bleDevices;
    /**
     * Master uuids in first-seen order, without repeats. Each call to sortMultiRoomList or
     * sortSoloRoomList overwrites it.
     */
    String [] uuidOrder ;
    boolean enabled = false;

    private void setUuidOrder(String []ss)
    {
        uuidOrder = ss;
    }
    /**
     * Groups each master with every input row whose Router equals the master's uuid. Groups are
     * ordered by member count, largest first, and ties go to the larger uuidSortKey. End-release
     * rows come last. Rows marked "slave" or "unkown" appear only through a matching master, so a
     * slave whose Router matches no master is left out.
     */
    private List<DeviceItem> sortMultiRoomList(List<DeviceItem> devices)
    {
        List<DeviceItem> masterList = new ArrayList<>();
        List<DeviceItem> slaveList = new ArrayList<>();
        List<DeviceItem> endReleaseList = new ArrayList<>();
        List<DeviceItem> returnList = new ArrayList<>();

        // appendUniqueUuid fills both the buffer and the vector, and only the vector's contents
        // become uuidOrder.
        StringBuffer sb = new StringBuffer();
        Vector<String> vector = new Vector<>();

        //배열분류화
        for (int i=0; i < devices.size(); i++)
        {
            DeviceItem device = devices.get(i);
            // pendSlave must be non-null here. Values other than the three tested ones are not
            // classified.
            if (device.pendSlave.equals("master"))
                masterList.add(device);
            else if (device.pendSlave.equals("slave"))
                slaveList.add(device);
            else if (device.pendSlave.equals("end release"))
                endReleaseList.add(device);
        }
        // map holds each master's matched rows, numbers holds their count (the sort key), and map3
        // holds the master itself, all keyed by master uuid in insertion order.
        LinkedHashMap<String, List<DeviceItem>> map = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> numbers = new LinkedHashMap<>();

        LinkedHashMap<String, DeviceItem> map3 = new LinkedHashMap<>();

        for (int i = 0; i < masterList.size(); i++)
        {
            DeviceItem mDevice = masterList.get(i);
            if (mDevice == null)
                continue;
            appendUniqueUuid(mDevice.uuid, sb, vector);
            List<DeviceItem> slaves  = new ArrayList<>();
            for (int j = 0; j < devices.size(); j++)
            {
                DeviceItem sDevice = devices.get(j);
                // This scans the whole input rather than slaveList, so any row whose Router equals
                // this uuid joins the group, whatever its pendSlave. Router must be non-null.
                if (sDevice.Router.equals(mDevice.uuid))
                {
                    slaves.add(sDevice);
                }
            }
            map3.put(mDevice.uuid, mDevice);
            map.put(mDevice.uuid, slaves);
            numbers.put(mDevice.uuid, slaves.size());
        }

        //배열그룹
        String[] keys = (String[])numbers.keySet().toArray(new String[0]);
        // keys and values line up index by index because both come from the same insertion-ordered
        // map.
        Integer[] values = (Integer[]) numbers.values().toArray(new Integer[0]);

        // Exchange sort on the count, largest first. Example: A:2, B:0, C:2 with uuidSortKey(C) >
        // uuidSortKey(A). At i=0 the tie between A and C swaps the keys, giving C,B,A. At i=1, 0 <
        // 2 swaps, giving C,A,B.
        for  (int i = 0; i < values.length; i++)
        {
            for (int j = i + 1; j < values.length; j++)
            {
                String temp = keys[i];
                String temp2 = keys[j];
                if (values[i] < values[j] )
                {
                    keys[i] = keys[j];
                    keys[j] = temp;
                    Integer count = values[i];
                    values[i] = values[j];
                    values[j] = count;
                }
                else if (values[i] == values[j])
                {
                    // Only the keys swap on a tie because the two counts are equal, so the arrays
                    // stay aligned.
                    if (uuidSortKey(temp) < uuidSortKey(temp2))
                    {
                        keys[i] = keys[j];
                        keys[j] = temp;
                    }
                }
            }
        }

        // Each group is emitted as its master first, followed by its matched rows in input order.
        for (int i = 0; i < keys.length; i++)
        {
            returnList.add(map3.get(keys[i]));
            returnList.addAll(map.get(keys[i]));
        }

        //마지막에 UUID  뿌림
        String[] arrStrings = new String[0];
        arrStrings = vector.toArray(arrStrings);
        // End-release rows always follow every group.
        returnList.addAll(endReleaseList);
        setUuidOrder(arrStrings);
        return  returnList;
    }

    /**
     * Solo-mode grouping by pendSlave: "master", "slave" (split by pendMask "mask"), "unkown" and
     * "end release". Slaves are added only when at least one master is present, so with no master
     * the result holds just the "end release" rows. Master uuids are recorded in uuidOrder.
     */
    private List<DeviceItem> sortSoloRoomList(List<DeviceItem> devices)
    {

        List<DeviceItem> masterList = new ArrayList<>();
        List<DeviceItem> slaveList = new ArrayList<>();
        List<DeviceItem> maskSlaveList = new ArrayList<>();
        List<DeviceItem> uncertainList = new ArrayList<>();
        List<DeviceItem> endReleaseList = new ArrayList<>();
        List<DeviceItem> returnList = new ArrayList<>();

        StringBuffer sb = new StringBuffer();
        // As in sortMultiRoomList, only the vector ends up in uuidOrder.
        Vector<String> vector = new Vector<>();

        for (int i=0; i < devices.size(); i++)
        { //배열분류화
            DeviceItem device = devices.get(i);
            if (device.pendSlave.equals("master"))
                masterList.add(device);
            else if (device.pendSlave.equals("slave"))
            {
                // pendMask must be non-null for slave rows. A slave whose pendMask is "mask" is
                // placed after the unmasked slaves.
                if (device.pendMask.equals("mask"))
                    maskSlaveList.add(device);
                else
                    slaveList.add(device);
            }
            else if (device.pendSlave.equals("unkown"))
                uncertainList.add(device);
            else if (device.pendSlave.equals("end release"))
                endReleaseList.add(device);
        }

        // Masters keep their input order. A repeated master adds its row again but records its
        // uuid only once.
        for (DeviceItem master : masterList)
        {
            appendUniqueUuid(master.uuid, sb, vector);
            returnList.add(master);
        }
        if (!masterList.isEmpty()) {
            returnList.addAll(slaveList);
            returnList.addAll(maskSlaveList);
        }

        //마지막에 UUID  뿌림
        String[] arrStrings = new String[0];
        arrStrings = vector.toArray(arrStrings);
        returnList.addAll(endReleaseList);
        setUuidOrder(arrStrings);
        return  returnList;
    }

    /**
     * Static, so every adapter shares one throttle clock for reloadDataIfNeeded. Because it starts
     * at class load, no reload broadcast is sent during the first 8 seconds.
     */
    public static long lastReloadTime = System.currentTimeMillis();
    /**
     * Static handler bound to the looper of the thread that first initializes this class. It is
     * shared by the connect-button re-enable, the offline slave-volume post and startBleConnect,
     * which clears every pending callback on it.
     */
    static Handler uiHandler = new Handler();

    public DeviceListAdapter(Context context, MenuContentRightFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Must cover every value getItemViewType returns (0 to 5), so the list only hands getView a
     * recycled view of the same layout.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }

    /**
     * Chooses the layout for a row. A row with isConnected false, as setDevices gives BLE rows, is
     * 5. A master is 0. A slave is 1 while offline; online it is 0 when pendMask is "mask" and 1
     * otherwise. "unkown" is 2. The "end release first uuid" placeholder is 3. Anything else,
     * including the remain placeholders, is 4. An empty list reports 3.
     */
    @Override
    public int getItemViewType(int position) {
        if (devices != null && devices.size() > 0) {
            DeviceItem deviceItem = devices.get(position);
            if (!deviceItem.isConnected) {
                return 5;
            }

            if (deviceItem.pendSlave.equals("master")) {
                return 0;
            }

            if (deviceItem.pendSlave.equals("slave")) {
                if (WAApplication.instance.isNetworkOffline) {
                    return 1;
                }

                if (deviceItem.pendMask.equals("mask")) {
                    return 0;
                } else {
                    return 1;
                }
            }

            if (deviceItem.pendSlave.equals("unkown")) {
                return 2;
            }

            if (deviceItem.pendSlave.equals("end release") && deviceItem.uuid.equals("end release first uuid")) {
                return 3;
            }

            return 4;
        } else {
            return 3;
        }
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Works in two steps: it gets a holder, either by inflating the layout for the row's type or
     * from a recycled view's tag, and then fills it for that type. The type must be computed from
     * the same row both times, because a recycled view only carries the fields its own branch
     * looked up.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //Rendering, according to the type
        ViewHolder holder = null;

        View v = convertView;
        int type = getItemViewType(position);
        final DeviceItem deviceItem = devices.get(position);
        // The following row, or null for the last row. The master branch uses it to decide whether
        // the row keeps its drag handle.
        final DeviceItem deviceItem2 = position + 1 < getCount() ? devices.get(position + 1) : null;

        // Each branch stores its holder with setTag so the recycled-view path below can get it
        // back. Fields a layout does not look up stay null, and the bind helpers skip null views.
        if (v == null) {
            if (type == 0) {
                holder = new ViewHolder();

                v = LayoutInflater.from(context).inflate(R.layout.item_sortview_master_scroller, null);
                holder.rootLayout = (RelativeLayout) v;
                holder.infoBox = v.findViewById(R.id.vsong_info_rbox);
                holder.nameView = v.findViewById(R.id.drag_handle_title);
                holder.beatIcon = v.findViewById(R.id.vbeat);
                holder.channelBar = v.findViewById(R.id.vdevice_select_channel_bar);
                holder.volumeIcon = v.findViewById(R.id.vdevice_select_volimg);
                holder.volumeSeek = v.findViewById(R.id.vdevice_select_volseeker);
                holder.albumImage = v.findViewById(R.id.vsong_album);
                holder.deviceIcon = v.findViewById(R.id.vsong_dev);
                holder.singerView = v.findViewById(R.id.vsong_singer);
                holder.titleView = v.findViewById(R.id.vsong_title);
                holder.swipeLayout = v.findViewById(R.id.swipe);
                holder.settingsButton = v.findViewById(R.id.vmenu_setting_device);
                holder.favoriteIcon = v.findViewById(R.id.vdev_fav_list);
                holder.updateIcon = v.findViewById(R.id.vdev_update_new);

                holder.settingsBackground = v.findViewById(R.id.vmenu_setting_bgbox);
                holder.settingsForeground = v.findViewById(R.id.vmenu_setting_fgbox);

                holder.batteryIcon = v.findViewById(R.id.vbattery);
                holder.percentView = v.findViewById(R.id.vpercent);
                holder.speakerTypeView = v.findViewById(R.id.vspeaker_type);
                holder.singerLayout = v.findViewById(R.id.rl_song_singer);
                holder.singerLabel = v.findViewById(R.id.tv_singer);

                v.setTag(holder);
            } else if (type == 1) {
                holder = new ViewHolder();

                v = LayoutInflater.from(context).inflate(R.layout.item_sortview_new_slave_scroller, null);
                holder.rootLayout = (RelativeLayout) v;
                holder.infoBox = v.findViewById(R.id.vsong_info_rbox);
                holder.nameView = v.findViewById(R.id.drag_handle_title);
                holder.channelBar = v.findViewById(R.id.vdevice_select_channel_bar);
                holder.volumeIcon = v.findViewById(R.id.vdevice_select_volimg);
                holder.volumeSeek = v.findViewById(R.id.vdevice_select_volseeker);
                holder.swipeLayout = v.findViewById(R.id.swipe);
                holder.settingsButton = v.findViewById(R.id.vmenu_setting_device);
                holder.singerLabel = v.findViewById(R.id.tv_singer);

                // Battery views are looked up only when AppConfig.batteryEnabled is set; otherwise
                // they stay null in slave rows.
                if (AppConfig.batteryEnabled){
                    holder.batteryIcon = v.findViewById(R.id.vbattery);
                    holder.percentView = v.findViewById(R.id.vpercent);
                }

                v.setTag(holder);
            } else if (type == 2) {
                holder = new ViewHolder();

                v = LayoutInflater.from(context).inflate(R.layout.item_sortview_unknown_scroller, null);
                holder.rootLayout = (RelativeLayout) v;
                holder.nameView = v.findViewById(R.id.vdev_alias);
                holder.swipeLayout = v.findViewById(R.id.swipe);
                // The swipe layout of an unknown row is hidden as soon as it is inflated.
                holder.swipeLayout.setVisibility(View.GONE);

                v.setTag(holder);
            } else if (type == 3) {
                holder = new ViewHolder();

                v = (View) LayoutInflater.from(context).inflate(R.layout.item_sortview_endrelease_first_scroller, null);
                TextView hinter = v.findViewById(R.id.vendrelease_first_hinter);
                if (hinter != null) {
                    hinter.setText(StringDrawableResolver.resolveString("Add a New Speaker"));
                }

                // The first placeholder's holder is empty. The click listener takes taps on the
                // row and does nothing with them.
                v.setTag(holder);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            } else if (type == 4) {
                holder = new ViewHolder();

                // Every holder field stays null for remain placeholders, so the bind calls below
                // fill no views.
                v = (View) LayoutInflater.from(context).inflate(R.layout.item_sortview_endrelease_remain_scroller, null);
                v.setTag(holder);
            } else if (type == 5) {
                holder = new ViewHolder();

                // Disconnected rows reuse the master layout and look up the same views as type 0.
                v = LayoutInflater.from(context).inflate(R.layout.item_sortview_master_scroller, null);
                holder.rootLayout = (RelativeLayout) v;
                holder.infoBox = v.findViewById(R.id.vsong_info_rbox);
                holder.nameView = v.findViewById(R.id.drag_handle_title);
                holder.beatIcon = v.findViewById(R.id.vbeat);
                holder.channelBar = v.findViewById(R.id.vdevice_select_channel_bar);
                holder.volumeIcon = v.findViewById(R.id.vdevice_select_volimg);
                holder.volumeSeek = v.findViewById(R.id.vdevice_select_volseeker);
                holder.albumImage = v.findViewById(R.id.vsong_album);
                holder.deviceIcon = v.findViewById(R.id.vsong_dev);
                holder.singerView = v.findViewById(R.id.vsong_singer);
                holder.titleView = v.findViewById(R.id.vsong_title);
                holder.swipeLayout = v.findViewById(R.id.swipe);
                holder.settingsButton = v.findViewById(R.id.vmenu_setting_device);
                holder.favoriteIcon = v.findViewById(R.id.vdev_fav_list);
                holder.updateIcon = v.findViewById(R.id.vdev_update_new);

                holder.settingsBackground = v.findViewById(R.id.vmenu_setting_bgbox);
                holder.settingsForeground = v.findViewById(R.id.vmenu_setting_fgbox);

                holder.batteryIcon = v.findViewById(R.id.vbattery);
                holder.percentView = v.findViewById(R.id.vpercent);
                holder.speakerTypeView = v.findViewById(R.id.vspeaker_type);
                holder.singerLayout = v.findViewById(R.id.rl_song_singer);
                holder.singerLabel = v.findViewById(R.id.tv_singer);

                View rl_song = v.findViewById(R.id.rl_song);
                // Only disconnected rows let the song box wrap its content.
                rl_song.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

                v.setTag(holder);
            }
        } else {
            // Every type reads its holder back from the tag that was set at inflation.
            switch (type) {
                case 0:
                    holder = (ViewHolder) v.getTag();
                    break;

                case 1:
                    holder = (ViewHolder) v.getTag();
                    break;

                case 2:
                    holder = (ViewHolder) v.getTag();
                    break;

                case 3:
                    holder = (ViewHolder) v.getTag();
                    break;

                case 4:
                    holder = (ViewHolder) v.getTag();
                    break;

                case 5:
                    holder = (ViewHolder) v.getTag();
                    break;
            }
        }

        resetViewHolder(holder);


        //Rendering, according to the view
        switch (type) {
            case 0:
                // The first row gets a larger top padding (width_40 instead of width_10). The
                // other sides use width_10.
                if (position == 0) {
                    holder.rootLayout.setPadding(0, (int) WAApplication.instance.getResources().getDimension(R.dimen.width_40), (int) WAApplication.instance.getResources().getDimension(R.dimen.width_10), (int) WAApplication.instance.getResources().getDimension(R.dimen.width_10));
                } else {
                    holder.rootLayout.setPadding(0, (int) WAApplication.instance.getResources().getDimension(R.dimen.width_10), (int) WAApplication.instance.getResources().getDimension(R.dimen.width_10), (int) WAApplication.instance.getResources().getDimension(R.dimen.width_10));
                }

                holder.uuid = deviceItem.uuid;
                // The status text is set to the Connected string before the bind calls.
                // updateHoverView and updateBeatIcon compare against that exact string to decide
                // the label's visibility and the beat icon, so this order matters.
                holder.speakerTypeView.setText(WAApplication.instance.getString(R.string.marshall_devicelist_Connected));
                holder.speakerTypeView.setTextColor(WAApplication.instance.getResources().getColor(R.color.color_marshall_gray));
                holder.singerLayout.setBackgroundColor(WAApplication.instance.getResources().getColor(R.color.transparent));
                holder.singerLayout.setPadding(0, 0, 0, 0);
                holder.settingsForeground.setVisibility(View.GONE);

                bindClickListeners(holder, deviceItem, position);
                bindAlbumArt(holder, deviceItem, position);
                bindDeviceInfo(holder, deviceItem, deviceItem2, position);

                // Type 0 also renders masked slaves while online. They return here, skipping the
                // drag-handle and module-icon steps that only masters get.
                if (!deviceItem.pendSlave.equals("master")) {
                    return v;
                }

                // A master followed by a slave gives up its drag handle
                if (deviceItem2 != null && deviceItem2.pendSlave.equals("slave")) {
                    // Renaming the view's id means findViewById(R.id.drag_handle) no longer finds
                    // it in this row, and the first child is aligned top and bottom to the renamed
                    // view. The else branch restores the id when the view is reused for a master
                    // that is not followed by a slave.
                    View dragHandleView = v.findViewById(R.id.drag_handle);
                    if (dragHandleView != null) {
                        dragHandleView.setId(R.id.drag_handle_none);
                        View childAt = ((ViewGroup) v).getChildAt(0);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) childAt.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.drag_handle_none);
                        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.drag_handle_none);
                        childAt.setLayoutParams(layoutParams);
                    }
                } else {
                    View dragHandleView = v.findViewById(R.id.drag_handle_none);
                    if (dragHandleView != null) {
                        AppLogger.DebugLog.logInfo("ACME-UI", "vDragHandle.setId(R.id.drag_handle) " + deviceItem.Name);
                        dragHandleView.setId(R.id.drag_handle);
                    }
                }

                // Module color 0, 1 or any other value picks one of three device icons (see
                // setModuleColorIcon).
                setModuleColorIcon(holder.deviceIcon, deviceItem.devStatus.ModuleColor);
                break;

            case 1:
                // Slave rows use white name text. bindSlaveName requires a non-null Name.
                holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
                holder.uuid = deviceItem.uuid;

                //Album art
                bindAlbumArt(holder, deviceItem, position);

                //sound, battery
                bindClickListeners(holder, deviceItem, position);

                bindSlaveName(holder, deviceItem, deviceItem2, position);
                break;

            case 2:
                bindClickListeners(holder, deviceItem, position);
                bindDeviceInfo(holder, deviceItem, deviceItem2, position);
                break;

            case 3:
                // The text is set again on every bind because the branch below may clear or
                // replace it.
                TextView vendreleaseFirstHinter = v.findViewById(R.id.vendrelease_first_hinter);
                if (vendreleaseFirstHinter != null) {
                    vendreleaseFirstHinter.setText(StringDrawableResolver.resolveString("Add a New Speaker"));
                }

                // Keeps the last bound type-3 hint so showDropHint can change its text later.
                hintView = vendreleaseFirstHinter;

                View dragHandle = v.findViewById(R.id.vendrelease_first_sperator_a);

                // Counts masters in the registry, not rows in this adapter.
                int deviceCount = MasterDeviceRegistry.getInstance().size();
                boolean hideHint = false;
                //A single device without any slave hides the hint
                if (deviceCount == 1) {
                    boolean hasSlave = false;
                    // Locks devices so the scan does not overlap other code that locks the same
                    // list.
                    synchronized (devices) {
                        for (DeviceItem item : devices) {
                            if (item.pendSlave.equals("slave")) {
                                hasSlave = true;
                                break;
                            }
                        }
                    }
                    hideHint = !hasSlave;
                }

                // Example: with one registered master and no slave row, the hint is cleared and
                // the separator becomes invisible. With a slave row, or with two masters, the
                // switching hint is shown.
                if (hideHint) {
                    vendreleaseFirstHinter.setText("");
                    dragHandle.setVisibility(View.INVISIBLE);
                } else {
                    vendreleaseFirstHinter.setTextColor(ThemeColors.primaryTextColor); // item name text color
                    vendreleaseFirstHinter.setText(StringDrawableResolver.resolveString("devicelist_How_to_switch_between_solo_and_multi_mode_"));
                    dragHandle.setVisibility(View.VISIBLE);
                }

                bindClickListeners(holder, deviceItem, position);
                bindDeviceInfo(holder, deviceItem, deviceItem2, position);
                break;

            case 4:
                bindClickListeners(holder, deviceItem, position);
                bindDeviceInfo(holder, deviceItem, deviceItem2, position);
                break;

            case 5:
                // Same padding rule as type 0: the first row gets the taller top.
                if (position == 0) {
                    holder.rootLayout.setPadding(0, (int) WAApplication.instance.getResources().getDimension(R.dimen.width_40), (int) WAApplication.instance.getResources().getDimension(R.dimen.width_10), (int) WAApplication.instance.getResources().getDimension(R.dimen.width_10));
                } else {
                    holder.rootLayout.setPadding(0, (int) WAApplication.instance.getResources().getDimension(R.dimen.width_10), (int) WAApplication.instance.getResources().getDimension(R.dimen.width_10), (int) WAApplication.instance.getResources().getDimension(R.dimen.width_10));
                }

                // A disconnected row shows no title, volume or beat icon, and its settings button
                // keeps its space but is invisible.
                holder.titleView.setVisibility(View.GONE);
                holder.volumeIcon.setVisibility(View.GONE);
                holder.volumeSeek.setVisibility(View.GONE);
                holder.beatIcon.setVisibility(View.GONE);
                holder.settingsButton.setVisibility(View.INVISIBLE);

                SpannableStringBuilder style=new SpannableStringBuilder();
                // The label is the Connect string in upper case. The span below applies the bold
                // font asset over all of its characters.
                String mString = WAApplication.instance.getResources().getString(R.string.marshall_devicelist_Connect).toUpperCase();
                style.append(mString);
                style.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(WAApplication.instance.getAssets(), "fonts/marshall_bold.ttf")), 0, mString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.speakerTypeView.setText(style, TextView.BufferType.SPANNABLE);
                holder.speakerTypeView.setTextColor(WAApplication.instance.getResources().getColor(R.color.white));

                //Set the type of speaker
                holder.speakerTypeView.setTextColor(WAApplication.instance.getResources().getColor(R.color.white));
                // The label sits on a gold background with width_10 padding on the sides and
                // width_5 on top and bottom, unlike the transparent, unpadded master label.
                holder.singerLayout.setBackgroundColor(WAApplication.instance.getResources().getColor(R.color.color_marshall_gold));
                int paddingTopBottom = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_5);
                int paddingLeftRight = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
                holder.singerLayout.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);

                // For disconnected rows the module icon comes from bleDeviceEntity.mode instead of
                // devStatus.ModuleColor.
                bindDeviceInfo(holder, deviceItem, deviceItem2, position);

                //appeariance of module speaker
                setModuleColorIcon(holder.deviceIcon, deviceItem.bleDeviceEntity.mode);
                if (v != null) {
                    // A tap anywhere on a disconnected row starts a BLE connection to its device.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startBleConnect(deviceItem);
                        }
                    });
                }
                break;
        }

        return v;
    }


    /**
     * Offline, every row loads art. Online, only masters and masked slaves do, and unmasked slaves
     * load none. loadAlbumArt also returns when the holder has no album view.
     */
    private void bindAlbumArt(ViewHolder holder, DeviceItem deviceItem, int position) {
        if (WAApplication.instance.isNetworkOffline) {
            loadAlbumArt(holder, deviceItem, deviceItem.devInfoExt, position, true);
        } else {
            if (deviceItem.pendSlave.equals("master")) {
                loadAlbumArt(holder, deviceItem, deviceItem.devInfoExt, position, true);
            } else if (deviceItem.pendSlave.equals("slave")) {
                if (deviceItem.pendMask.equals("mask")) {
                    loadAlbumArt(holder, deviceItem, deviceItem.devInfoExt, position, true);
                }
            }
        }
    }

    /**
     * Linear scan for an equal, non-null entry. Example: list [a] and uuid b gives list [a, b] and
     * appends "b==>" to the buffer; uuid a changes nothing.
     */
    private void appendUniqueUuid(String uuid, StringBuffer sbBuffer, List<String> list) {
        boolean isAlreadyAdded = false;
        for (int j = 0; j <list.size(); j++) {
            String element = list.get(j);
            if (element != null &&  element.equals(uuid))
            {
                isAlreadyAdded = true;
                break;
            }
        }

        if (!isAlreadyAdded)
        {
            sbBuffer.append(uuid).append("==>");

            list.add(uuid);
        }
    }

    /**
     * Name choice: a blank or null Name falls back to ssidName, or to no change when ssidName is
     * null. A slave shows Name. Any other row shows its alias from
     * MenuContentRightFragment.masterNames when that is non-empty, and Name otherwise.
     * bindDeviceState then runs with loadArt true.
     */
    private void bindDeviceInfo(ViewHolder holder, DeviceItem deviceItem, DeviceItem deviceItem2, int position) {
        holder.uuid = deviceItem.uuid;
        //Speaker's name
        if (holder.nameView != null) {
            if (deviceItem.Name == null || deviceItem.Name.trim().length() == 0) {
                if (deviceItem.ssidName != null) {
                    holder.nameView.setText(deviceItem.ssidName);
                }
            }
            else {
                if (deviceItem.pendSlave.equals("slave")) {
                    holder.nameView.setText(deviceItem.Name);
                } else {
                    String alias = MenuContentRightFragment.masterNames.get(deviceItem.uuid);
                    if (TextUtils.isEmpty(alias)) {
                        holder.nameView.setText(deviceItem.Name);
                    } else {
                        holder.nameView.setText(alias);
                    }
                }
            }
        }

        bindDeviceState(holder, deviceItem, position, true);
    }


    /**
     * Same name rule as bindDeviceInfo, except that Name must be non-null and a blank Name sets
     * ssidName even when that is null.
     */
    private void bindSlaveName(ViewHolder holder, DeviceItem deviceItem, DeviceItem deviceItem2, int position) {
        holder.uuid = deviceItem.uuid;
        if (holder.nameView != null) {
            if (deviceItem.Name.trim().length() == 0) {
                holder.nameView.setText(deviceItem.ssidName);
            }
            else {
                if (deviceItem.pendSlave.equals("slave")) {
                    holder.nameView.setText(deviceItem.Name);
                } else {
                    String alias = MenuContentRightFragment.masterNames.get(deviceItem.uuid);
                    if (TextUtils.isEmpty(alias)) {
                        holder.nameView.setText(deviceItem.Name);
                    } else {
                        holder.nameView.setText(alias);
                    }
                }
            }
        }

        bindDeviceState(holder, deviceItem, position, true);
    }

    // Asks for a reload of the list at most every 8 seconds
    private void reloadDataIfNeeded() {
        // Example: if lastReloadTime is t, a call at t + 8000 ms does nothing, while a call at t +
        // 8001 ms sends the broadcast and moves the clock to that time.
        if (System.currentTimeMillis() - lastReloadTime > 8000L) {
            WAApplication.instance.sendBroadcast(new Intent("right reload data"));
            lastReloadTime = System.currentTimeMillis();
        }
    }

    /**
     * Binds playback info from deviceInfoExt into the row. deviceStatus is the row's current
     * status text (empty in slave rows, which have none). The speaker type label is hidden or
     * shown only while that text equals the "Connected" string.
     */
    private void updateHoverView(ViewHolder holder, DeviceInfoExt deviceInfoExt) {
        AppLogger.DebugLog.logTagged("PLAY_CONTROL_PAGE", "updateHoverViewInfo");

        // The medium and the play status are compared below without null checks, so both must be
        // non-null.
        String currentPlayMedium = deviceInfoExt.getDlnaPlayMedium();
        String playStatus = deviceInfoExt.getDlnaPlayStatus();
        String deviceStatus = holder.speakerTypeView != null ? holder.speakerTypeView.getText().toString() : "";

        boolean isSpotifySource = false;
        // The title section needs titleView and singerLabel together; layouts that have one
        // without the other are not covered.
        if (holder.titleView != null) {
            if (deviceInfoExt.isSpotifyPlay()) {
                isSpotifySource = true;
            }

            if (isSpotifySource){
                holder.singerLabel.setVisibility(View.VISIBLE);
            }else{
                holder.singerLabel.setVisibility(View.GONE);
            }

            //Show Album Name
            String part0= deviceInfoExt.albumInfo.artist + " - " + deviceInfoExt.albumInfo.album;
            // Empty artist and album give " - ", which trims to "-" and is shown as an empty line.
            if (part0.trim().equals("-")) {
                part0 = "";
            }

            // The label text is only replaced when it differs.
            if (!TextUtils.equals(part0,holder.singerLabel.getText().toString())){
                holder.singerLabel.setText(part0);
            }


            // Index 2 of getCompoundDrawables is the right-hand drawable.
            Drawable []starts = holder.titleView.getCompoundDrawables();
            boolean hasDrawableRight = false;
            if (starts != null && starts.length >= 3) {
                hasDrawableRight = starts[2] != null;
            }

            //Update title bar (image + input source)
            if (isSpotifySource && (playStatus.equals("PLAYING") || playStatus.equals("PAUSED_PLAYBACK"))) {
                // When isSpotifyPlay is true and the status is PLAYING or PAUSED_PLAYBACK, a
                // source icon sized px15 square is put to the right of the title, once.
                if (!hasDrawableRight) {
                    Drawable spotifyIcon = context.getResources().getDrawable(R.drawable.sourcemanage_sourcehome_010_selected);
                    spotifyIcon.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.px15), context.getResources().getDimensionPixelSize(R.dimen.px15));
                    holder.titleView.setCompoundDrawables(null, null, spotifyIcon, null);
                }
            }else{
                // Otherwise any right-hand icon is removed.
                if (starts[2] != null){
                    holder.titleView.setCompoundDrawables(null, null,null, null);

                }
            }
        }

        //Devicename
        if (holder.hoverNameView != null) {
            // The name comes from the registry's master matching the info's device uuid, and only
            // when that master has a non-blank Name.
            DeviceItem master = MasterDeviceRegistry.getInstance().findDevice(deviceInfoExt.getDeviceUUID());
            if (master != null) {
                if (!StringUtils.isBlank(master.Name)) {
                    holder.hoverNameView.setText(master.Name);
                }
            }
        }

        if (holder.titleView != null) {
            // PLAYING and PAUSED_PLAYBACK show the title, and any other non-blank status hides it.
            // The status label is toggled the opposite way, but only when its text is the
            // Connected string. A blank status leaves both unchanged.
            if (!StringUtils.isBlank(playStatus)) {
                if (playStatus.equals("PLAYING") || playStatus.equals("PAUSED_PLAYBACK")) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    if (deviceStatus != null && deviceStatus.equals(WAApplication.instance.getString(R.string.marshall_devicelist_Connected))) {
                        holder.speakerTypeView.setVisibility(View.GONE);
                    }
                } else {
                    holder.titleView.setVisibility(View.GONE);
                    if (deviceStatus != null && deviceStatus.equals(WAApplication.instance.getString(R.string.marshall_devicelist_Connected))) {
                        holder.speakerTypeView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The LINE-IN, RCA and BLUETOOTH media (case-insensitive) override the status rule:
            // the title is forced visible and shows albumInfo.title, or a fixed label for the
            // medium when the title is blank. LINE-IN and BLUETOOTH also request a throttled
            // reload, while RCA does not.
            if (currentPlayMedium.equalsIgnoreCase("LINE-IN")) {
                //AUX
                holder.titleView.setVisibility(View.VISIBLE);
                if (deviceStatus != null && deviceStatus.equals(WAApplication.instance.getString(R.string.marshall_devicelist_Connected))) {
                    holder.speakerTypeView.setVisibility(View.GONE);
                }

                if (holder.titleView != null) {
                    if (deviceInfoExt.albumInfo != null && !StringUtils.isBlank(deviceInfoExt.albumInfo.title)) {
                        holder.titleView.setText(deviceInfoExt.albumInfo.title);
                    } else {
                        holder.titleView.setText(WAApplication.instance.getString(R.string.marshall_playview_AUX));
                    }
                }

                reloadDataIfNeeded();
            } else if (currentPlayMedium.equalsIgnoreCase("RCA")) {
                //RCA
                holder.titleView.setVisibility(View.VISIBLE);
                if (deviceStatus != null && deviceStatus.equals(WAApplication.instance.getString(R.string.marshall_devicelist_Connected))) {
                    holder.speakerTypeView.setVisibility(View.GONE);
                }

                if (holder.titleView != null) {
                    if (deviceInfoExt.albumInfo != null && !StringUtils.isBlank(deviceInfoExt.albumInfo.title)) {
                        holder.titleView.setText(deviceInfoExt.albumInfo.title);
                    } else {
                        holder.titleView.setText(WAApplication.instance.getString(R.string.marshall_playview_RCA));
                    }
                }
            } else if (currentPlayMedium.equalsIgnoreCase("BLUETOOTH")) {

                //BT
                holder.titleView.setVisibility(View.VISIBLE);

                if (deviceStatus != null && deviceStatus.equals(WAApplication.instance.getString(R.string.marshall_devicelist_Connected))) {
                    holder.speakerTypeView.setVisibility(View.GONE);
                }

                if (holder.titleView != null) {
                    if (deviceInfoExt.albumInfo != null && !StringUtils.isBlank(deviceInfoExt.albumInfo.title)) {
                        holder.titleView.setText(deviceInfoExt.albumInfo.title);
                    } else {
                        holder.titleView.setText(WAApplication.instance.getString(R.string.marshall_playview_BLUETOOTH));
                    }
                }

                reloadDataIfNeeded();

            } else {
                //Play title
                String playTitle = holder.titleView.getText().toString();
                // Other media show the track title, which is written only when it changed.
                holder.titleView.setSelected(true);
                if (playTitle == null || !playTitle.equals(deviceInfoExt.albumInfo.title)) {
                    holder.titleView.setText(deviceInfoExt.albumInfo.title);
                }

                //Component title ,e.g singer name
                String currentSource = deviceInfoExt.getDlnaTrackSource();
                // For TuneIn sources on a Simplified Chinese locale, the second line shows the
                // resolved "content_TuneIn" string in place of the artist.
                String part1 = deviceInfoExt.albumInfo.artist;
                if (org.teleal.cling.support.playqueue.callback.model.SourceTypeChecks.isTuneInSource(currentSource)) {
                    if (LocaleHelper.isSimplifiedChinese()) {
                        part1 = StringDrawableResolver.resolveString("content_TuneIn");
                    }
                }
                if (holder.singerView != null) {
                    holder.singerView.setText(part1);
                }
                // When both title and artist are blank, both lines are cleared. singerView must be
                // present here.
                if (deviceInfoExt.albumInfo.title.trim().length() == 0 && part1.trim().length() == 0) {
                    holder.titleView.setText("");
                    holder.singerView.setText("");
                }
            }
        }
        //Show the thumb volume.
        int vol = 0;
        // Unlike updateVolumeBar, this sets progress even while the user is dragging the bar.
        if (holder.volumeSeek != null) {
            vol = deviceInfoExt.getDlnaCurrentVolume();
            holder.volumeSeek.setProgress(vol);
        }

        //Show sound mode
        if (holder.channelBar != null) {
            updateChannelBar(holder, deviceInfoExt);
        }
        if (holder.extraIcon != null) {
            updateExtraIcon(holder, deviceInfoExt);
        }
        //Beat icon
        updateBeatIcon(holder, deviceInfoExt);
    }

    /**
     * Beat icon rule. offline is true when the status text equals the Connected string, and
     * offLine is true when that label is also visible. Connected with the label visible shows the
     * static home_010 image. Connected, label hidden and PLAYING shows the animation. Every other
     * case hides the icon. Because it reads the label's visibility, it must run after
     * updateHoverView has set it.
     */
    @SuppressLint("NewApi")
    private void updateBeatIcon(ViewHolder holder, DeviceInfoExt devInfoExt) {
        //Show information of Beat
        String playStatus = devInfoExt.getDlnaPlayStatus();
        devInfoExt.getDlnaPlayMedium();
        String deviceStatus = holder.speakerTypeView != null ? holder.speakerTypeView.getText().toString() : "";
        boolean offline = deviceStatus.equals(WAApplication.instance.getString(R.string.marshall_devicelist_Connected));

        boolean isPlaying = false;
        boolean offLine = false;

        if (offline) {
            isPlaying = playStatus.equals("PLAYING");
            offLine = holder.speakerTypeView.getVisibility() == View.VISIBLE;
            if (offLine) {
                isPlaying = true;
            }
        }

        if (holder.beatIcon != null) {
            if (isPlaying) {
                //Beat 출력
                holder.beatIcon.setVisibility(View.VISIBLE);
                if (offLine) {
                    holder.beatIcon.setImageResource(R.drawable.home_010);
                } else {
                    // An animation that is already running is left alone, so rebinding does not
                    // restart it.
                    if (holder.beatIcon.getDrawable() instanceof AnimationDrawable)
                        return;
                    holder.beatIcon.setImageResource(R.drawable.anim_play_beat_note_switch);
                    ((AnimationDrawable) holder.beatIcon.getDrawable()).start();
                }
            } else {
                holder.beatIcon.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Attaches the row's handlers. Name, device icon and root layout all lead to onDeviceSelected.
     * The seek bar goes through a DelayVolumeController. The channel bar cycles the channel.
     * Settings, the update icon and the connect button open their own flows. Each handler captures
     * this row's deviceItem and holder.
     */
    private void bindClickListeners(ViewHolder holder, DeviceItem deviceItem, int position) {
        if (holder.nameView != null)
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDeviceSelected(deviceItem);
                }
            });


        if (holder.deviceIcon != null) {
            holder.deviceIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeviceSelected(deviceItem);
                }
            });
        }

        // The view passed to onItemClick is not used, so a root tap behaves like a name tap.
        if (holder.rootLayout != null)
            holder.rootLayout.setOnClickListener(view -> onItemClick(deviceItem, view));
        if (holder.volumeSeek != null) {
            DelayVolumeListener delayVolumeListener = new DelayVolumeListener() {
                @Override
                public void onValueChanged() {
                    if (deviceItem != null) {
                        // The item's volume timer is flagged and restarted while the thumb moves.
                        // onTrackingStopped clears the flag.
                        deviceItem.devInfoExt.mVolumeDelayedTimer.setRefreshTime(true);
                        deviceItem.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                    }
                }

                @Override
                public void onTrackingStopped() {
                    // The static volumeSeeking flag is true from tracking start to tracking stop.
                    // At the stop the item's timer flag is cleared, its start time is reset, and
                    // two broadcasts are sent.
                    MenuContentRightFragment.volumeSeeking = false;
                    if (deviceItem != null) {
                        deviceItem.devInfoExt.mVolumeDelayedTimer.setRefreshTime(false);
                        deviceItem.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                    }
                    WAApplication.instance.sendBroadcast(new Intent("volume update "));

                    WAApplication.instance.sendBroadcast(new Intent("volume button open and update infos"));
                }

                @Override
                public void onVolumeApplied(int i) {
                    // Volume values the controller reports as applied go to the device through
                    // setVolumeOnDevice.
                    setVolumeOnDevice(deviceItem, i);
                }

                @Override
                public void onTrackingStarted() {
                    MenuContentRightFragment.volumeSeeking = true;
                    if (deviceItem != null) {
                        deviceItem.devInfoExt.mVolumeDelayedTimer.setRefreshTime(true);
                        deviceItem.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                    }
                }
            };
            // The controller wraps the listener, so the seek bar's own events reach the row only
            // through these four callbacks.
            holder.volumeSeek.setOnSeekBarChangeListener(new DelayVolumeController(delayVolumeListener));
        }

        if (holder.channelBar != null) {
            holder.channelBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceItem device = deviceItem;
                    String uuid = device.uuid;
                    if (device != null) {
                        // Cycles the channel: 0 becomes 1, 1 becomes 2, and 2 becomes 0. Any other
                        // value is kept unchanged.
                        int channel = device.devInfoExt.getDlnaChannel();
                        if (channel == 0) {
                            channel = 1;
                        } else if (channel == 1) {
                            channel = 2;
                        } else if (channel == 2) {
                            channel = 0;
                        }

                        // Masters use their own session. Slaves use their own session while
                        // online; offline they go through the master found by Router with
                        // DeviceGroupActions.setSlaveChannel. Nothing is sent when the session or
                        // the master is missing.
                        if (device.pendSlave.equals("master")) {
                            DlnaDeviceSession session = DeviceSessionPool.getInstance().getSession(uuid);
                            if (session != null) {
                                // The new channel is sent through setRemoteChannel on the device's
                                // own session.
                                session.setRemoteChannel(channel);
                            }
                        } else if (device.pendSlave.equals("slave")) {
                            if (!WAApplication.instance.isNetworkOffline) {
                                DlnaDeviceSession session = DeviceSessionPool.getInstance().getSession(uuid);
                                if (session != null) {
                                    session.setRemoteChannel(channel);
                                }
                            } else {
                                DeviceItem master = MasterDeviceRegistry.getInstance().findDevice(device.Router);
                                if (master != null) {
                                    DeviceGroupActions.setSlaveChannel(master, device, channel);
                                }
                            }

                            // The registry's slave copy is updated too, so rows rebuilt from
                            // SlaveDeviceRegistry show the new channel.
                            DeviceItem slave = SlaveDeviceRegistry.getInstance().getDevice(device.uuid);
                            if (slave != null) {
                                slave.devInfoExt.setDlnaChannel(channel);
                            }
                        }

                        // The local value and the bar are updated even when nothing was sent to
                        // the device.
                        device.devInfoExt.setDlnaChannel(channel);
                        updateChannelBar(holder, device.devInfoExt); //按钮频道更新
                        WAApplication.instance.sendBroadcast(new Intent("volume button open and update infos"));
                    }
                }
            });
        }

        if (holder.settingsButton != null) {
            holder.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Makes this row the active and last device, then opens
                    // DeviceOptionMenuActivity at its product_info entry.
                    WAApplication.instance.lastDevice = deviceItem;
                    WAApplication.instance.activeDevice = deviceItem;

                    if (deviceItem == null) {
                        return;
                    }
                    Intent mIntent = new Intent(fragment.getActivity(), DeviceOptionMenuActivity.class);
                    mIntent.putExtra("goto", "product_info");
                    fragment.getActivity().startActivity(mIntent);
                    fragment.getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_out);
                }
            });
        }

        if (holder.updateIcon != null) {
            holder.updateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the registry's copy of the device. A firmware error dialog takes
                    // priority; otherwise checkFirmwareUpdate may offer the upgrade.
                    DeviceItem device = MasterDeviceRegistry.getInstance().findDevice(deviceItem.uuid);
                    if (showFirmwareError(device)) return;
                    if (device == null || !checkFirmwareUpdate(device))
                        return;
                }
            });
        }

        if (holder.connectButton != null) {
            holder.connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is disabled for 500 ms, so a second tap in that window is
                    // ignored.
                    holder.connectButton.setEnabled(false);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.connectButton.setEnabled(true);
                        }
                    },500);
                    buildSyncGroups(holder.connectButton, deviceItem, position);
                }
            });
        }
    }

    private boolean checkFirmwareUpdate(DeviceItem deviceItem) {

        // Returns true when it handled the tap, which happens only when getVerUpdateFlag() is 1,
        // including when the access-pin check refuses it. Otherwise it returns false.
        if (deviceItem.devInfoExt.getVerUpdateFlag() == 1) {
            //Access Pin system
            if (AppConfig.accessPinEnabled && !deviceItem.checkAccessPin) {
                ToastUtils.showShort(StringDrawableResolver.resolveString("you don't have the permission to access this device"));
                return true;
            }

            // The device is recorded as lastDevice before the dialog opens.
            WAApplication.instance.lastDevice = deviceItem;

            final ConfirmDialog confirmDialog = new ConfirmDialog(context);
            confirmDialog.setButtonTexts(StringDrawableResolver.resolveString("devicelist_Not_now"), StringDrawableResolver.resolveString("devicelist_Upgrade"));
            // The dialog text appends the normalized NewVer to the found-new-version string.
            confirmDialog.setAliasText(StringDrawableResolver.resolveString("devicelist_Find_new_version") + "  " + VersionNormalizer.normalizeVersion(deviceItem.devStatus.NewVer));
            confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    // Confirm marks the prompt as answered, rewrites the firmware URLs for this
                    // device and sets WAApplication.appInBackground.
                    confirmDialog.dismiss();
                    deviceItem.devStatus.setCancelClick(true);
                    ProductsXmlUpdater.rewriteFirmwareUrls(deviceItem);
                    WAApplication.appInBackground = true;

                }

                @Override
                public void onCancel(Dialog dialog) {
                    // Cancel only marks the prompt as answered.
                    confirmDialog.dismiss();
                    deviceItem.devStatus.setCancelClick(true);
                }
            });
            confirmDialog.show();
            return true;
        }
        return false;
    }


    private void startBleConnect(DeviceItem deviceItem) {
        // Clears every pending callback on the shared handler, including an earlier 30 s timeout
        // and any connect-button re-enable.
        if (uiHandler != null)
            uiHandler.removeCallbacksAndMessages(null);
        WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), true, null);
        // Hides the loading dialog after 30 s if no connector callback has hidden it before.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);

            }
        },30 * 1000);
        AppLogger.DebugLog.logTagged("BLE_LINK", "onStartConnect");
        // Every terminal callback (failed, disconnected, connect fail, success) hides the loading
        // dialog; onReset does nothing.
        LpBleServiceManager.getInstance().init(deviceItem.bleDeviceEntity.getConnection(), new ConnectorListener() {
                            @Override
                            public void onFailed(int i, String failureMessage) {
                                AppLogger.DebugLog.logTagged("BLE_LINK", "onFailed: " + failureMessage);
                                WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                            }

                            @Override
                            public void onConnectSuccess(BluetoothGatt gatt, int i) {
                                AppLogger.DebugLog.logTagged("BLE_LINK", "onConnectSuccess");
                                WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                                // On success, the BLE entity is handed to LinkDeviceAddActivity
                                // through its static setLinkCallback before that activity starts.
                                if (deviceItem.bleDeviceEntity == null) return;
                                LinkDeviceAddActivity.setLinkCallback(deviceItem.bleDeviceEntity);
                                Intent intent = new Intent(fragment.getActivity(), LinkDeviceAddActivity.class);
                                fragment.getActivity().startActivity(intent);
                                fragment.getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_stay);
                            }

                            @Override
                            public void onDisconnected(boolean b, BluetoothGatt gatt, int i) {
                                AppLogger.DebugLog.logTagged("BLE_LINK", "onDisConnected: " + (gatt != null ? gatt.toString() : "") + " , i= " + i);
                                WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                            }

                            @Override
                            public void onReset() {

                            }

                            @Override
                            public void onConnectFail(Exception e) {
                                AppLogger.DebugLog.logTagged("BLE_LINK", "onConnectFail\uff1a " + e.getLocalizedMessage());
                                WAApplication.instance.toggleLoadingDialog(fragment.getActivity(), false, null);
                            }
                        }

        );
    }

    /**
     * Placeholder rows appended by buildDisplayList. getItemViewType maps them by uuid to type 3
     * or 4, and loadAlbumArt skips both uuids. The empty Router keeps them out of any router
     * group.
     */
    private DeviceItem createPlaceholderItem(String uuid) {
        DeviceItem deviceItem = new DeviceItem();
        deviceItem.pendSlave = "end release";
        deviceItem.Name = "split_region";
        deviceItem.ssidName = "exit_gp";
        deviceItem.uuid = uuid;
        deviceItem.Router = "";
        deviceItem.IP = "127.0.0.1";
        return deviceItem;
    }

    /**
     * Sum of the character codes after the last '-'. Example: "ab-12" keeps "12", which gives 49 +
     * 50 = 99. A string without '-' is summed whole, and "12" and "21" get the same key.
     */
    private long uuidSortKey(String str)
    {

        String szId = str.substring(str.lastIndexOf("-") + 1);
        long key = 0L;
        for (int i = 0; i < szId.toCharArray().length; i++)
        {
            char c = szId.toCharArray()[i];
            key += (long) c;
        }
        return key;
    }

    private void buildSyncGroups(Button button, DeviceItem deviceItem, int position) {

        List<DeviceItem> masters = MasterDeviceRegistry.getInstance().getDevices();
        // Does nothing unless the list has at least two rows.
        if (devices == null || devices.size() == 0 || devices.size() == 1) {
           return;
        }
        // Entry order: this device as connected but not enabled, its slaves as connected, then
        // each other master that has no slaves, as not connected.
        List<DeviceEntry> entries = new ArrayList<>();
        DeviceEntry masterEntry = new DeviceEntry();
        masterEntry.setConnected(true);
        masterEntry.setEnabled(false);
        masterEntry.setDevice(deviceItem);
        masterEntry.setName(deviceItem.uuid);
        entries.add(masterEntry);

        List<DeviceItem> slaves = SlaveDeviceRegistry.getInstance().getDevicesByRouter(deviceItem.uuid);
        for(int i = 0; i < slaves.size(); ++i) {
            DeviceItem slave = slaves.get(i);
            DeviceEntry slaveEntry = new DeviceEntry();
            slaveEntry.setName(slave.uuid);
            slaveEntry.setConnected(true);
            slaveEntry.setDevice(slave);
            entries.add(slaveEntry);
        }

        for (int i = 0; i < masters.size(); i++){
            DeviceItem slaveItem = masters.get(i);
            if (slaveItem.uuid.equals(deviceItem.uuid)) {
                continue;
            }


            // Masters that already have slaves are skipped.
            List<DeviceItem> hisSlaves = SlaveDeviceRegistry.getInstance().getDevicesByRouter(slaveItem.uuid)  ;
            if (hisSlaves != null && !hisSlaves.isEmpty()) {
                continue;
            }

            DeviceEntry entry = new DeviceEntry();
            entry.setName(slaveItem.uuid);
            entry.setConnected(false);
            entry.setDevice(slaveItem);
            entries.add(entry);
        }

        // Builds a second list holding a copy of each entry made with DeviceEntry.copyFrom.
        List<DeviceEntry> others = new ArrayList<>();
        for(int i = 0; i < entries.size(); ++i) {
            DeviceEntry the = new DeviceEntry();
            DeviceEntry.copyFrom(the, entries.get(i));
            others.add(the);
        }
    }

    private void onItemClick(DeviceItem deviceItem, View view) {
        onDeviceSelected(deviceItem);
    }

    /**
     * Synchronized on the adapter. It returns for loadArt false, a null row, either placeholder
     * uuid, or a holder without an album view. The result arrives later through AlbumArtListener
     * on the UI thread.
     */
    private synchronized void loadAlbumArt(ViewHolder holder, DeviceItem deviceItem, DeviceInfoExt deviceInfoExt, int position, boolean loadArt) {
        if (!loadArt) {
            return;
        }

        if (deviceItem == null || (deviceItem.uuid != null && ((deviceItem.uuid.equals("end release remain uuid")) || (deviceItem.uuid.equals("end release first uuid"))))) {
            return;
        }

        if (holder.albumImage == null) {
            return;
        }

        int defaultImageResource = R.drawable.home_004;
        String albumArtUri = deviceInfoExt.albumInfo.albumArtURI;
        // A missing, empty or "un_known"/"unknown" URI shows the default image at once. The load
        // below still runs with the same URI.
        if (albumArtUri == null || albumArtUri.length() <= 0 || deviceInfoExt.albumInfo.albumArtURI.equals("un_known") || deviceInfoExt.albumInfo.albumArtURI.equals("unknown")) {
            holder.albumImage.setImageResource(defaultImageResource);
        }

        // The default drawable doubles as placeholder and error image. The memory cache stays on
        // and the source is cached on disk.
        ImageLoadConfig imageLoadConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(defaultImageResource)
                .setErrorResId(defaultImageResource)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .build();
        // The load is started with the application context, while the listener reaches the UI
        // thread through the adapter's Activity.
        GlideMgtUtil.loadBitmap(context.getApplicationContext(), deviceInfoExt.albumInfo.albumArtURI,
                imageLoadConfig, new AlbumArtListener(this, deviceItem, holder, defaultImageResource));
    }

    /**
     * Acts only on a device found in MasterDeviceRegistry. Beta builds log and stop.
     * openPlayControl runs after selectDevice even when selectDevice found no session.
     */
    private void onDeviceSelected(DeviceItem deviceItem) {
        DeviceItem dev = MasterDeviceRegistry.getInstance().findDevice(deviceItem.uuid);
        if (dev == null) {
            return;
        }
        if (AppConfig.betaBuild)
        {
            AppLogger.DebugLog.logTagged("ACME-UI", "Beta 版本, 点击了设备");
            return;
        }
        selectDevice(dev, true, true);
        openPlayControl();
    }

    private void setVolumeOnDevice(DeviceItem deviceItem, int vol) {
        String uuid = deviceItem.uuid;
        Log.v("slaveVolume", "seekvol entry:" + deviceItem);
        // Masters, and slaves while online, record the volume locally and send it only when their
        // session exists.
        if (deviceItem.pendSlave.equals("master")) {
            DlnaDeviceSession session = DeviceSessionPool.getInstance().getSession(uuid);
            if (session != null) {
                deviceItem.devInfoExt.setDlnaCurrentVolumeByLocal(vol);
                session.setVolume(vol);
            }
        } else if (deviceItem.pendSlave.equals("slave")) {
            if (!WAApplication.instance.isNetworkOffline) {
                DlnaDeviceSession session = DeviceSessionPool.getInstance().getSession(uuid);
                if (session != null) {
                    deviceItem.devInfoExt.setDlnaCurrentVolumeByLocal(vol);

                    session.setVolume(vol);
                }
            } else {
                // Offline, the slave volume is set later on the shared handler, through the master
                // found by Router.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceItem masterDev = MasterDeviceRegistry.getInstance().findDevice(deviceItem.Router);
                        Log.v("slaveVolume", "masterDev=" + masterDev);
                        if (masterDev != null) {
                            deviceItem.devInfoExt.setDlnaCurrentVolumeByLocal(vol);

                            DeviceGroupActions.setSlaveVolume(masterDev, deviceItem, vol);
                        }
                    }
                });
            }

            // The registry's slave copy takes the value right away, before the posted offline call
            // runs.
            DeviceItem slave = SlaveDeviceRegistry.getInstance().getDevice(deviceItem.uuid);
            if (slave != null) {
                slave.devInfoExt.setDlnaCurrentVolumeByLocal(vol);
            }
        }

        // The update broadcast is sent even when no session or master was found.
        Intent intent = new Intent("volume update ");
        WAApplication.instance.sendBroadcast(intent);

    }

    /**
     * Builds the rows to pass to setDevices. Offline, masters and registry slaves are grouped by
     * Router; online, devices are split into masters then slaves. Unless
     * AppConfig.endReleaseHidden is set, one "first" and two "remain" placeholders follow, giving
     * types 3, 4 and 4.
     */
    public List<DeviceItem> buildDisplayList() {
        List<DeviceItem> displayList = new ArrayList<>();
        // The registry stays locked while it is read; the finally block unlocks it even when
        // sorting throws.
        MasterDeviceRegistry.getInstance().lock();
        try {
            if (WAApplication.instance.isNetworkOffline) {
                List<DeviceItem> masters = MasterDeviceRegistry.getInstance().getMasterDevices();
                Collection<DeviceItem> slaves = SlaveDeviceRegistry.getInstance().getDevices();
                displayList = sortByRouterGroups(masters, new ArrayList<>(slaves));
            } else {
                List<DeviceItem> nAllVisDevices = MasterDeviceRegistry.getInstance().getDevices();
                displayList = sortSoloDevices(nAllVisDevices);
            }

            if (!AppConfig.endReleaseHidden) {
                displayList.add(createPlaceholderItem("end release first uuid"));
                for (int i = 0; i < 2; i++) {
                    displayList.add(createPlaceholderItem("end release remain uuid"));
                }
            }
        } finally {
            MasterDeviceRegistry.getInstance().unlock();
        }
        return displayList;
    }

    /**
     * Picks between the list-based groupings: sortMultiRoomList when offline, sortSoloRoomList
     * otherwise.
     */
    public List<DeviceItem> sortDevices(List<DeviceItem> devices)
    {
        return WAApplication.instance.isNetworkOffline ? sortMultiRoomList(devices) : sortSoloRoomList(devices);
    }

    /**
     * Sorts the given lists in place: masters by ascending uuidSortKey and slaves by Name, which
     * must be non-null. Groups are then keyed by uuid in a TreeMap, so they start in uuid string
     * order and are exchange-sorted by size, largest first. Each group is its master followed by
     * the slaves whose Router equals its uuid, and slaves that match no master are dropped.
     */
    public synchronized List<DeviceItem> sortByRouterGroups(List<DeviceItem> masters, List<DeviceItem> slaves) {
        Collections.sort(masters, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem lhs, DeviceItem rhs) {

                return (int) (uuidSortKey(lhs.uuid) - uuidSortKey(rhs.uuid));
            }
        });

        Collections.sort(slaves, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem lhs, DeviceItem rhs) {
                return lhs.Name.compareTo(rhs.Name);
            }
        });

        TreeMap<String, List<DeviceItem>> map = new TreeMap<>();
        TreeMap<String, Integer> numbers = new TreeMap<>();
        for(int i = 0; i < masters.size(); ++i) {
            DeviceItem mDevice = masters.get(i);
            List<DeviceItem> devices = new ArrayList<>();
            List<DeviceItem> slaveList = new ArrayList<>();

            for(int j = 0; j < slaves.size(); ++j) {
                DeviceItem sDevice = slaves.get(j);
                if (sDevice.Router.equals(mDevice.uuid)) {
                    slaveList.add(sDevice);
                }
            }

            devices.add(mDevice);
            devices.addAll(slaveList);
            map.put(mDevice.uuid, devices);
            // The size counts the master, so a lone master has size 1.
            numbers.put(mDevice.uuid, devices.size());
        }

        Integer[] values = (Integer[])numbers.values().toArray(new Integer[0]);
        String[] keys = (String[])numbers.keySet().toArray(new String[0]);

        // Example: keys [m1, m2] with sizes [1, 3] swap to [m2, m1], so m2 and its two slaves come
        // before m1.
        for(int i = 0; i < values.length; ++i) {
            for(int j = i + 1; j < values.length; ++j) {
                if (values[i] < values[j]) {
                    String temp = keys[i];
                    String temp2 = keys[j];
                    int itemp = values[j];
                    values[j] = values[i];
                    values[i] = itemp;
                    keys[j] = temp;
                    keys[i] = temp2;
                }
            }
        }

        List<DeviceItem> returnList = new ArrayList<>();

        for(int i = 0; i < keys.length; ++i) {
            returnList.addAll(map.get(keys[i]));
        }

        return returnList;
    }

    /**
     * Orders rows as masters by ascending uuidSortKey, then unmasked slaves by Name, then masked
     * slaves by Name. Any other pendSlave value is dropped.
     */
    public synchronized List<DeviceItem> sortSoloDevices(List<DeviceItem> devices) {
        List<DeviceItem> masters = new ArrayList<>();
        List<DeviceItem> slaveList = new ArrayList<>();
        List<DeviceItem> maskedSlaves = new ArrayList<>();
        List<DeviceItem> returnList = new ArrayList<>();

        for(int i = 0; i < devices.size(); ++i) {
            DeviceItem device = devices.get(i);
            if (device.pendSlave.equals("master")) {
                masters.add(device);
            } else if (device.pendSlave.equals("slave")) {
                if (device.pendMask.equals("mask")) {
                    maskedSlaves.add(device);
                } else {
                    slaveList.add(device);
                }
            }
        }

        Collections.sort(masters, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem lhs, DeviceItem rhs) {
                return (int)(uuidSortKey(lhs.uuid) - uuidSortKey(rhs.uuid));
            }

        });
        Collections.sort(maskedSlaves, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem lhs, DeviceItem rhs) {
                return lhs.Name.compareTo(rhs.Name);
            }
        });
        Collections.sort(slaveList, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem lhs, DeviceItem rhs) {
                return lhs.Name.compareTo(rhs.Name);
            }
        });

        returnList.addAll(masters);
        returnList.addAll(slaveList);
        returnList.addAll(maskedSlaves);
        return returnList;
    }

    private TextView hintView;

    /**
     * Changes the text of the last bound type-3 row. It has no effect before such a row has been
     * bound.
     */
    public void showDropHint() {
        if (hintView != null) {
            hintView.setText(StringDrawableResolver.resolveString("devicelist_Drop_device_below_this_line_to_cancel_operation"));
        }
    }

    /**
     * position is not used; the bar is refreshed from the row's devInfoExt.
     */
    public void refreshChannelBar(ViewHolder holder, DeviceItem deviceItem, int position) {
        if (holder.channelBar != null) {
            updateChannelBar(holder, deviceItem.devInfoExt);
        }
    }

    /**
     * Offline, every row runs updateHoverView, and album art loads unless the row's title equals
     * the one cached for its uuid in AppConfig.albumTitles, so loadArt is ignored there. Online,
     * masters and masked slaves run updateHoverView and load art according to loadArt. Unmasked
     * slaves show the info of their SlaveDeviceRegistry copy without art, and other rows get
     * nothing.
     */
    public void bindDeviceState(ViewHolder holder, DeviceItem deviceItem, int position, boolean loadArt) {
        boolean albumChanged = true;
        if (WAApplication.instance.isNetworkOffline) {
            updateHoverView(holder, deviceItem.devInfoExt);

            //Album info up to date ?
            if (!TextUtils.isEmpty(deviceItem.uuid)) {
                if (deviceItem.devInfoExt != null && deviceItem.devInfoExt.albumInfo != null) {
                    if (!TextUtils.isEmpty(deviceItem.devInfoExt.albumInfo.title)) {
                        // Example: the first bind with title "X" stores "X" and loads art; a later
                        // bind with "X" skips it; "Y" stores "Y" and loads again. An empty title
                        // or uuid always loads.
                        if (AppConfig.albumTitles.containsKey(deviceItem.uuid)) {
                            String tempItem = AppConfig.albumTitles.get(deviceItem.uuid);
                            if (tempItem.equals(deviceItem.devInfoExt.albumInfo.title)) {
                                albumChanged = false;
                            } else {
                                AppConfig.albumTitles.put(deviceItem.uuid, deviceItem.devInfoExt.albumInfo.title);
                            }
                        } else {
                            AppConfig.albumTitles.put(deviceItem.uuid, deviceItem.devInfoExt.albumInfo.title);
                        }
                    }
                }
            }

            if (albumChanged) {
                loadAlbumArt(holder, deviceItem, deviceItem.devInfoExt, position, true);
            }
        } else {
            if (deviceItem.pendSlave.equals("master")) {
                updateHoverView(holder, deviceItem.devInfoExt);
                loadAlbumArt(holder, deviceItem, deviceItem.devInfoExt, position, loadArt);


            } else if (deviceItem.pendSlave.equals("slave")) {
                if (deviceItem.pendMask.equals("mask")) {
                    updateHoverView(holder, deviceItem.devInfoExt);
                    loadAlbumArt(holder, deviceItem, deviceItem.devInfoExt, position, loadArt);


                } else {
                    DeviceItem masterItem = SlaveDeviceRegistry.getInstance().getDevice(deviceItem.uuid);
                    if (masterItem != null) {
                        updateHoverView(holder, masterItem.devInfoExt);
                    }
                }
            }
        }
    }

    /**
     * Keeps the caller's map itself; the change only appears at the next setDevices call.
     */
    public void setBleDevices(LinkedHashMap<String, BleConfigFrame> bleDevices) {
        this.bleDevices = bleDevices;
    }

    /**
     * Copies the rows into the adapter's own list, so later changes to the caller's list do not
     * affect the display. BLE rows are appended with isConnected false, which makes them type 5.
     */
    public void setDevices(List<DeviceItem> devices) {
        this.devices.clear();
        if (devices != null) {
            this.devices.addAll(devices);
        }

        if (bleDevices != null && bleDevices.size() > 0) {
            List<DeviceItem> bleDeviceList = new ArrayList<>();
            for (Map.Entry<String, BleConfigFrame> bleDeviceEntry : bleDevices.entrySet()) {
                DeviceItem bleDeviceItem = new DeviceItem();
                String name = bleDeviceEntry.getValue().getConnection().getDevice().getName();
                // decide how to show UXBRIDGE
                if ("UXBRIDGE".equals(name))
                    name = "Acme Speaker";
                bleDeviceItem.Name = name;
                // Only the name, the connection flag and the BLE entity are set on BLE rows.
                bleDeviceItem.isConnected = false;
                bleDeviceItem.bleDeviceEntity = bleDeviceEntry.getValue();
                bleDeviceList.add(bleDeviceItem);
            }
            this.devices.addAll(bleDeviceList);
        }

        // Must run after the list is complete so getCount and getView see the final rows.
        this.notifyDataSetChanged();
    }

    public void checkUpdateIcon(ViewHolder holder, DeviceItem deviceItem2, int position) {
        if (holder == null) {
            return;
        }

        if (deviceItem2 == null) {
            return;
        }

        if (holder.updateIcon == null) {
            return;
        }

    }

    public void updateVolumeBar(ViewHolder holder, final DeviceItem deviceItem2, int position) {
        if (holder.volumeSeek != null) {

            int vol = deviceItem2.devInfoExt.getDlnaCurrentVolume();
            if (holder.volumeIcon != null) {
                if (vol <= 0) {
                    holder.volumeSeek.invalidate();
                }
            }

            // A bar the user is pressing keeps its position instead of jumping to the device
            // value.
            if (holder.volumeSeek.isPressed()) {
                return;
            }

            holder.volumeSeek.setProgress(vol);
        }
    }

    private void updateExtraIcon(ViewHolder holder, DeviceInfoExt deviceInfoExt) {

    }

    private void updateChannelBar(ViewHolder holder, DeviceInfoExt deviceInfoExt) {
        deviceInfoExt.getDlnaChannel();
        setChannelIcon(holder, 0);
        holder.channelBar.setEnabled(true);
    }

    /**
     * Ids of 0 or below are ignored and the current image stays.
     */
    private void setChannelIcon(ViewHolder holder, int iconId) {
        if (iconId <= 0) {
            return;
        }

        Drawable icon = context.getResources().getDrawable(iconId);
        if (holder.channelBar != null) {
            if (icon != null) {
                holder.channelBar.setImageDrawable(icon);
            }
        }
    }

    /**
     * 0 shows the plain setup icon, 1 the white variant, and any other value the other icon.
     */
    private void setModuleColorIcon(ImageView view, int moduleColor) {
        if (moduleColor == 0) {
            view.setImageResource(R.drawable.deviceaddflow_devicesetup_003);
        } else if (moduleColor == 1) {
            view.setImageResource(R.drawable.deviceaddflow_devicesetup_003_white);
        } else {
            view.setImageResource(R.drawable.deviceaddflow_devicesetup_001);
        }
    }

    /**
     * The cast requires context to be a MusicContentPagersActivity. Without a session for the
     * uuid, nothing changes; otherwise the session, activeDevice, title, lastDevice and the slide
     * menu's uuid all switch to this device.
     */
    public void selectDevice(final DeviceItem deviceItem, final boolean reloadSource, boolean isExt) {
        MusicContentPagersActivity root = (MusicContentPagersActivity) context;

        DlnaDeviceSession session = DeviceSessionPool.getInstance().getSession(deviceItem.uuid);
        if (session == null) { // not found
            return;
        }

        WAApplication.instance.setActiveSession(session);
        WAApplication.instance.activeDevice = deviceItem;
        WAApplication.instance.title = deviceItem.uuid;
        WAApplication.instance.lastDevice = deviceItem;
        MenuSlideManager.getInstance().updateUuid(deviceItem.uuid);
    }

    private void resetViewHolder(ViewHolder holder) {

    }

    /**
     * Opens the play-control activity with the "play control" fragment tag, sliding in from the
     * top.
     */
    public synchronized void openPlayControl() {
        Intent intent = new Intent(fragment.getActivity() , PlayControlGroupActivity2.class);
        intent.putExtra("FRAGMENT_TAG", "play control");
        fragment.getActivity().startActivity(intent);
        fragment.getActivity().overridePendingTransition(R.anim.fragment_slide_down_enter, R.anim.fragment_slide_stay);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<DeviceItem> getDevices() {
        return devices;
    }

    /**
     * Returns false for null devices or when devStatus.isBuildBackup() is false. Otherwise it
     * shows the error dialog and returns true, which stops the update-icon handler.
     */
    public boolean showFirmwareError(final DeviceItem deviceItem) {
        if (deviceItem == null || !deviceItem.devStatus.isBuildBackup()) {
            return false;
        }

        final ConfirmDialog confirmDialog = new ConfirmDialog(context);
        context.getResources();
        confirmDialog.setAliasText(StringDrawableResolver.resolveString("devicelist_Firmware_occurs_error__please_upgrade"));
        confirmDialog.setCancelVisible(true);
        confirmDialog.setConfirmVisible(true);
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                // Confirm checks internet access first. With access, it records lastDevice, sets
                // FirmwareChecker.stopped, rewrites the firmware URLs and flags appInBackground.
                // Without access, it records lastDevice and opens DeviceConnectAPActivity with
                // FLAG_ACTIVITY_CLEAR_TOP.
                InternetAccessChecker.start2(context, deviceItem, new InternetAccessCallback() {
                    @Override
                    public void onResult(boolean isAvailable) {
                        if (deviceItem != null) {
                            if (isAvailable) {
                                WAApplication.instance.lastDevice = deviceItem;
                                FirmwareChecker.stopped = true;
                                ProductsXmlUpdater.rewriteFirmwareUrls(deviceItem);
                                WAApplication.appInBackground = true;
                            } else {
                                WAApplication.instance.lastDevice = deviceItem;
                                Intent intent = new Intent(context, DeviceConnectAPActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(intent);
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }
        });
        confirmDialog.show();
        return true;
    }

    // ==================== ViewHolder ====================
    public final class ViewHolder {

        /**
         * uuid of the row last bound into this holder; each bind sets it again.
         */
        public String uuid;

        public RelativeLayout rootLayout;
        public RelativeLayout singerLayout;  // rl_song_singer
        public RelativeLayout infoBox;       // vsong_info_rbox

        public ImageView albumImage;        // vsong_album
        public ImageView deviceIcon;        // vsong_dev
        public ImageView beatIcon;          // vbeat

        public TextView nameView;           // drag_handle_title / vdev_alias
        public TextView hoverNameView;
        public TextView speakerTypeView;    // vspeaker_type
        public TextView titleView;          // vsong_title
        public TextView singerView;         // vsong_singer

        public ImageView channelBar;        // vdevice_select_channel_bar

        public ImageView volumeIcon;        // vdevice_select_volimg
        public SeekBar volumeSeek;          // vdevice_select_volseeker

        public SwipeLayout swipeLayout;        // swipe
        public ImageView settingsBackground;   // vmenu_setting_bgbox
        public View settingsForeground;        // vmenu_setting_fgbox
        public ImageView settingsButton;       // vmenu_setting_device

        public TextView singerLabel;        // tv_singer
        public ImageView favoriteIcon;      // vdev_fav_list

        public ImageView updateIcon;        // vdev_update_new

        public ImageView batteryIcon;       // vbattery
        public TextView percentView;        // vpercent

        public ImageView extraIcon;
        public Button connectButton;

    }
}
