/*
 * Holds the live playback, grouping, battery and firmware state of one networked speaker and turns
 * each change into UI notifications. Most setters compare the incoming value with the stored one
 * and, only on a change, store it and call updateUI, which fires AlbumInfoNotifier and an Android
 * broadcast for the app's active device only, and updateDragUI, which fires RightFragObservable
 * for any device with a UUID. Setters fed by the device are gated by DelayedTimer checks, while
 * their ByLocal counterparts write directly and call updateStartTime on the timer the remote
 * setter checks, so the two paths are linked through that timer's state. Track metadata is parsed
 * by a source-specific parser into an AlbumInfo, and the slave-list JSON is reconciled against
 * SlaveDeviceRegistry while its lock is held. Stamped channel and volume updates share one
 * lastStamp to drop older reports.
 */
package com.galsaza.model;

import config.AppConfig;
import android.content.Intent;
import android.text.TextUtils;

import com.galsaza.action.log.AppLogger;
import com.galsaza.action.spotify.SpotifyAlbumParser;
import com.galsaza.app.WAApplication;
import com.galsaza.model.albuminfo.AlbumInfoNotifier;
import com.galsaza.model.alexa.AlexaAlbumInfo;
import com.galsaza.model.d.SourceUtils;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.rightfrag_obervable.MessageDataItem;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.model.spotify.SpotifyAlbumInfo;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.SlaveDeviceRegistry;
import com.galsaza.service.delayvolume.DelayedTimer;
import com.galsaza.utils.AlbumUtils;
import com.galsaza.utils.NetworkUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpResult;
import com.galsaza.utils.http.PlainHttpClient;
import com.galsaza.view.pagesmsccontent.MenuContentRightFragment;
import com.galsaza.view.pagesmsccontent.silence.SilencePlayer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.teleal.cling.extra.metadata.album.AlbumMetadata;
import org.teleal.cling.extra.metadata.album.sources.alexa.AlexaMetaParser;
import org.teleal.cling.extra.metadata.album.sources.douban.DoubanMetaParser;
import org.teleal.cling.extra.metadata.album.sources.pandora.PandoraMetaParser;
import org.teleal.cling.extra.metadata.album.parser.DidlParser;
import org.teleal.cling.extra.metadata.album.parser.SourceTypeChecker;
import org.teleal.cling.extra.metadata.album.parser.SourceTypes;
import org.wireme.mediaserver.MediaServerConfig;

/**
 * One instance hangs off each DeviceItem as devInfoExt; the slave-list code updates other devices
 * through their own devInfoExt objects.
 */
public class DeviceInfoExt implements Serializable {
    private String deviceUUID;
    private String dlnaSlaveList;
    private String dlnaTrackMetaData;
    /**
     * A value of 1000 or more makes the remote tick-time, play-status, play-mode and volume
     * setters skip their DelayedTimer isValidate gate.
     */
    public int upnp_version;
    private int dlnaPlayMode;
    private int dlnaCurrentVolume;
    private String dlnaTrackURI;
    private String dlnaDesireMute;
    private String dlnaAlbumArtURI;
    private int dlnaChannel;
    private String dlnaPlayStatus;
    /**
     * Replaced or filled in by setDlnaTrackMetaData; its runtime subclass decides what the
     * iHeartRadio checks below report.
     */
    public AlbumInfo albumInfo;
    public AlbumInfo nextAlbumInfo;
    private long dlnaTotalTime;
    private long dlnaTickTime;
    private String dlnaPlayMedium;
    private String dlnaTrackSource;
    private String silenceUpgradeTime;
    private String releaseNote;
    private int verUpdateFlag;
    private int batteryFlag;

    private static final long serialVersionUID = 1L;
    private int batteryPercent;

    public DelayedTimer mVolumeDelayedTimer;

    public DelayedTimer mPreviousDelayedTimer;

    public DelayedTimer mNextDelayedTimer;

    public DelayedTimer mPausePlayDelayedTimer;

    public DelayedTimer mLoopModeDelayedTimer;

    /**
     * Restarted by setDlnaTickTimeByLocal, reset by setDlnaTrackMetaData on a metadata change,
     * checked by setDlnaTickTime, and while it reports isRefreshing setDlnaTickTimeByAuto drops
     * its value.
     */
    public DelayedTimer mProgressDelayedTimer;

    public DelayedTimer mProgressAutoDelayedTimer;

    /**
     * Strings start empty rather than null so the equals comparisons in the setters work on the
     * first call; play status starts as STOPPED, medium as UNKNOWN, mute as "0" and volume as 1.
     */
    public DeviceInfoExt() {
        deviceUUID = "";
        dlnaSlaveList = "";
        dlnaTrackMetaData = "";
        upnp_version = 0;
        dlnaPlayMode = 0;
        dlnaCurrentVolume = 1;
        dlnaTrackURI = "";
        dlnaDesireMute = "0";
        dlnaAlbumArtURI = "";
        dlnaChannel = 0;
        dlnaPlayStatus = "STOPPED";
        albumInfo = new AlbumInfo();
        nextAlbumInfo = new AlbumInfo();
        dlnaPlayMedium = "UNKNOWN";
        dlnaTrackSource = "";
        silenceUpgradeTime = "";
        releaseNote = "";
        verUpdateFlag = 0;
        batteryFlag = 0;
        batteryPercent = 0;

        // Lengths differ per control: 15000 for volume, 6000 for manual progress, 1500 for
        // play/pause and loop mode, 1000 for previous, next and automatic progress.
        mVolumeDelayedTimer = new DelayedTimer(15000L);
        mPreviousDelayedTimer = new DelayedTimer(1000L);
        mNextDelayedTimer = new DelayedTimer(1000L);
        mPausePlayDelayedTimer = new DelayedTimer(1500L);
        mLoopModeDelayedTimer = new DelayedTimer(1500L);
        mProgressDelayedTimer = new DelayedTimer(6000L);
        mProgressAutoDelayedTimer = new DelayedTimer(1000L);
    }

    /**
     * Sends one targeted AlbumInfoNotifier event plus a broadcast, but only when this device is
     * the active one.
     */
    private void updateUI(String action) {
        if (!isSelectedUUID())
            return;
        // Matching is exact, trailing spaces included: only "play status update" has none, and any
        // other string such as "album cover update ", "tracksource update " or "mute update "
        // lands in notifyUpdateAll.
        if (action.equals("play status update")) {
            AlbumInfoNotifier.getInstance().notifyUpdatePlayStatus("");
        } else if (action.equals("tick time update ")) {
            AlbumInfoNotifier.getInstance().notifyUpdateSeekTime("");
        } else if (action.equals("volume update ")) {
            AlbumInfoNotifier.getInstance().notifyUpdateVolume("");
        } else if (action.equals("play mode update ")) {
            AlbumInfoNotifier.getInstance().notifyUpdatePlayMode("");
        } else if (action.equals("album info update ")) {
            AlbumInfoNotifier.getInstance().notifyUpdateAlbumInfo("");
        } else if (action.equals("channel update ")) {
            AlbumInfoNotifier.getInstance().notifyUpdateChannel("");
        } else {
            AlbumInfoNotifier.getInstance().notifyUpdateAll("");
        }

        // The broadcast action is the same spaced string and the device UUID travels under the
        // DeviceUUID extra, so receivers must register for those exact strings.
        Intent im = new Intent();
        im.setAction(action);
        im.putExtra("DeviceUUID", getDeviceUUID());
        WAApplication.instance.sendBroadcast(im);
    }

    /**
     * Unlike updateUI this runs for every device with a non-empty UUID, not only the active one;
     * actions other than volume, channel and firmware, such as Action_Update_DragUI_Battery or the
     * play status string, all reach notifyDragUiAll.
     */
    public void updateDragUI(String action, MessageDataItem msgItem) {
        if (getDeviceUUID().length() == 0)
            return;

        if (action.equals("Action_Update_DragUI_Volume")) {
            RightFragObservable.getInstance().notifyDragUiVolume(msgItem);
        } else if (action.equals("Action_Update_DragUI_Channel")) {
            RightFragObservable.getInstance().notifyDragUiChannel(msgItem);
        } else if (action.equals("Update_Firmware_Fabriq")) {
            RightFragObservable.getInstance().notifyFirmwareUpdate(msgItem);
        } else {
            RightFragObservable.getInstance().notifyDragUiAll(msgItem);
        }
    }

    /**
     * True only when an active device exists, this device has a non-empty UUID, and the two UUIDs
     * are equal.
     */
    boolean isSelectedUUID() {
        DeviceItem item = WAApplication.instance.activeDevice;
        if (item == null)
            return false;

        if (getDeviceUUID().length() == 0)
            return false;

        if (!getDeviceUUID().equals(item.uuid))
            return false;

        return true;
    }

    public String getSilenceUpgradeTime() {
        return silenceUpgradeTime;
    }

    public void setSilenceUpgradeTime(String time) {
        silenceUpgradeTime = time;
    }

    public int getVerUpdateFlag() {
        return verUpdateFlag;
    }

    /**
     * Notifies on every call, even when the flag value is unchanged.
     */
    public void setVerUpdateFlag(int verUpdateFlag) {
        this.verUpdateFlag = verUpdateFlag;
        notifyVerUpdateFlag();
    }

    /**
     * Sends two drag-UI events: Action_Update_DragUI_Version, which updateDragUI routes to
     * notifyDragUiAll, then the firmware event.
     */
    private void notifyVerUpdateFlag() {
        MessageDataItem msgItem = new MessageDataItem();
        msgItem.strDevUUID = getDeviceUUID();
        updateDragUI("Action_Update_DragUI_Version", msgItem);
        updateDragUI("Update_Firmware_Fabriq", msgItem);
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    /**
     * Makes sure a release note is loaded before notifying: a cached note notifies at once, only
     * projects whose name starts with CAW-12150 fetch the note over HTTP, and all other projects
     * notify without one; the HTTP path notifies on both success and failure.
     */
    private void getFWReleaseNote(final DeviceItem item) {
        if (item == null)
            return;

        if (!getReleaseNote().isEmpty()) {
            notifyVerUpdateFlag();
            return;
        }

        if (item.project.startsWith("CAW-12150")) {
            String url = AppConfig.firmwareOtaUrl + "/wifi_audio_image/PLACEHOLDER_IMAGE_ID/CAW-12150_us.txt";
            PlainHttpClient.getInstance().get(url, new EmptyCallback() {
                @Override
                public void onSuccess(Object o) {
                    // A null response is sent through onFailure so the version listeners are still
                    // notified.
                    if (o == null) {
                        onFailure(new Exception("err"));
                        return;
                    }
                    String temp = ((HttpResult) o).message;

                    AppLogger.logTagged("UPGRADE_TEST", temp);

                    // The note is stored on item's own devInfoExt, so the cache check above only
                    // sees it when item.devInfoExt is this same object.
                    item.devInfoExt.setReleaseNote(temp);
                    notifyVerUpdateFlag();
                }

                @Override
                public void onFailure(Exception e) {
                    notifyVerUpdateFlag();
                }

            });
        } else {
            notifyVerUpdateFlag();
        }
    }

    /**
     * Acts only while this device is the pending master of a grouping that is in progress and not
     * yet done.
     */
    private void groupOpt(String slaveStr) {
        if (deviceUUID != null && deviceUUID.equals(MenuContentRightFragment.pendingMasterUuid)) {
            if (!MenuContentRightFragment.groupDone) {
                if (MenuContentRightFragment.groupOperating) {
                    exitGroupOpt(slaveStr);
                }
            }
        }
    }

    private void exitGroupOpt(String slaveStr) {
        // A plain substring test on the raw slave-list JSON: if the pending slave's UUID does not
        // appear anywhere in it, that slave is flagged as having exited.
        if (!slaveStr.contains(MenuContentRightFragment.pendingSlaveUuid)) {
            MenuContentRightFragment.slaveExited = true;
        }
    }

    public int getBatteryFlag() {
        return batteryFlag;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    /**
     * Stores the flag as given and caps the percent at 100, so 130 becomes 100 and 57 stays 57;
     * values below 0 pass through unchanged. The drag UI hears of it only when either value is
     * nonzero, so a 0/0 report is silent.
     */
    public void setBatteryPercent(int flag, int percent) {
        batteryFlag = flag;
        if (percent != 0) {
            if (percent >= 100) {
                batteryPercent = 100;

            } else {
                batteryPercent = percent;
            }
        } else if (percent == 0) {
            batteryPercent = percent;
        }
        if (batteryPercent != 0 || batteryFlag != 0) {
            MessageDataItem msgItem = new MessageDataItem();
            msgItem.strDevUUID = getDeviceUUID();
            updateDragUI("Action_Update_DragUI_Battery", msgItem);
        }

    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String uuid) {
        deviceUUID = uuid;
    }

    public String getDlnaSlaveList() {
        return dlnaSlaveList;
    }

    /**
     * Reconciles the slave registry with the list this master reports as JSON with a slaves count
     * and a slave_list array. groupOpt runs on every call, but the reconciliation only runs when
     * the string differs from the stored one.
     */
    public void setDlnaSlaveList(String slaveList) {
        String oral = dlnaSlaveList;
        groupOpt(slaveList);

        if (!oral.equals(slaveList)) {
            // The string is stored before parsing, so if parsing throws below, the same string
            // arriving again counts as unchanged and is not processed again.
            dlnaSlaveList = slaveList;

            try {
                JSONObject slaveListObj = new JSONObject(slaveList);
                int slaves = slaveListObj.getInt("slaves");
                List<DeviceItem> slaveItemList = new ArrayList<DeviceItem>();
                List<DeviceItem> newAddSlaveList = new ArrayList<DeviceItem>();
                // With a count of 0 no entries are read, slaveItemList stays empty, and every
                // slave held under this router is removed below.
                if (slaves >= 1) {
                    JSONArray slaveArry = slaveListObj.getJSONArray("slave_list");
                    for (int i = 0; i < slaveArry.length(); i++) {
                        DeviceItem item = DeviceItem.withJsonConvert(slaveArry.getJSONObject(i));
                        // Router is set to this master's UUID, the same value later passed to
                        // getDevicesByRouter.
                        item.Router = deviceUUID;
                        slaveItemList.add(item);

                        // While the network is marked offline, each reported slave also triggers
                        // notifyDeviceChanged.
                        if (WAApplication.instance.isNetworkOffline) {

                            WAApplication.serviceManager.notifyDeviceChanged(item.uuid);
                        }
                    }

                }

                // The lock covers the whole mark, match, add and remove pass and is released in
                // finally, so an exception inside still unlocks; the mask notification waits until
                // after unlock.
                SlaveDeviceRegistry.getInstance().lock();

                boolean isChanged = false;
                try {
                List<DeviceItem> oldSlaveItemList = SlaveDeviceRegistry.getInstance().getDevicesByRouter(deviceUUID);
                // mark all known slaves; the ones still reported are unmarked below
                for (int i = 0; i < oldSlaveItemList.size(); i++) {
                    oldSlaveItemList.get(i).needremoved = 1;
                }

                // Each reported slave is matched by UUID against the known ones: a match takes the
                // reported pendMask, channel, volume, mute and battery and is unmarked, while a
                // miss is added to the registry as a new slave.
                for (int i = 0; i < slaveItemList.size(); i++) {
                    DeviceItem tmpItem = slaveItemList.get(i);
                    boolean isInsertSlave = false;
                    for (int j = 0; j < oldSlaveItemList.size(); j++) {
                        DeviceItem slaveItem = oldSlaveItemList.get(j);
                        if (slaveItem.uuid.equals(tmpItem.uuid)) {
                            slaveItem.pendMask = tmpItem.pendMask;
                            // Online, a slave that also exists in the master registry gets
                            // pendMask and Router copied onto that master entry; only a pendMask
                            // difference sets isChanged.
                            if (!WAApplication.instance.isNetworkOffline) {
                                DeviceItem masterItem = MasterDeviceRegistry.getInstance().findDevice(slaveItem.uuid);
                                if (masterItem != null) {
                                    if (!masterItem.pendMask.equals(slaveItem.pendMask)) {
                                        masterItem.pendMask = slaveItem.pendMask;
                                        isChanged = true;
                                    }
                                    masterItem.Router = slaveItem.Router;
                                }
                            }

                            slaveItem.devInfoExt.setDlnaChannel(tmpItem.devInfoExt.getDlnaChannel());
                            // The ByLocal volume setter skips the volume timer gate and stamp
                            // checks, and it also sends a group-volume notification for the slave.
                            slaveItem.devInfoExt.setDlnaCurrentVolumeByLocal(tmpItem.devInfoExt.getDlnaCurrentVolume());
                            slaveItem.devInfoExt.setDlnaDesireMute(tmpItem.devInfoExt.getDlnaDesireMute());
                            slaveItem.devInfoExt.setBatteryPercent(tmpItem.devInfoExt.batteryFlag, tmpItem.devInfoExt.getBatteryPercent());
                            isInsertSlave = true;
                            slaveItem.needremoved = 0;

                            updateSlaveDragUI(slaveItem.uuid);
                            break;
                        }
                    }

                    if (!isInsertSlave) {

                        SlaveDeviceRegistry.getInstance().addDevice(tmpItem.uuid, tmpItem);
                        newAddSlaveList.add(tmpItem);
                        AddSlaveDragUI(tmpItem.uuid);
                    }
                }

                // Anything still marked was missing from the new report: its registry entry is
                // turned back into a standalone master with no router, Internet status 1 and its
                // own SSID, pushed to updateDevice, and then removed as a slave.
                for (int i = 0; i < oldSlaveItemList.size(); i++) {
                    DeviceItem oldSlaveItem = oldSlaveItemList.get(i);
                    if (oldSlaveItem.needremoved == 1) {
                        AppLogger.logInfo("slaveConfig", " isChecking ...devinfoExt remove #1" + oldSlaveItem.ssidName + ",uuid==>" + oldSlaveItem.uuid);
                        DeviceItem devItem = SlaveDeviceRegistry.getInstance().getDevice(oldSlaveItem.uuid);
                        if (devItem != null) {
                            devItem.pendSlave = "master";
                            devItem.Router = "";
                            devItem.RouterAlias = "";
                            devItem.devStatus.setInternet(1);
                            devItem.devStatus.ssid = devItem.ssidName;
                            AppLogger.logTagged("MARSHALL-UI", "---updateDlna ext devItem.uuid\uff1a" + devItem.devStatus.uuid);
                            WAApplication.serviceManager.updateDevice(devItem);
                        }
                        SlaveDeviceRegistry.getInstance().removeDevice(oldSlaveItem.uuid);

                        RemoveSlaveDragUI(oldSlaveItem.uuid);

                    }
                }

                } finally {
                    SlaveDeviceRegistry.getInstance().unlock();
                }

                // isChanged comes only from pendMask changes on master entries, so slaves that
                // join or leave do not trigger this event by themselves.
                if (isChanged) {

                    updateMaskDragUI();
                }

            } catch (Exception e) {
                // JSON errors, including a missing slaves or slave_list key, are printed and
                // reconciliation for this string stops there.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports this master's UUID through notifyDragUiSlaveAdd, the same event used when a slave
     * joins.
     */
    private void updateMaskDragUI() {
        if (getDeviceUUID().length() == 0)
            return;

        MessageDataItem msgItem = new MessageDataItem();
        msgItem.strDevUUID = getDeviceUUID();
        RightFragObservable.getInstance().notifyDragUiSlaveAdd(msgItem);
    }

    /**
     * A slave that stays in the group gets a full tile refresh followed by an album-cover refresh.
     */
    private void updateSlaveDragUI(String slaveUUID) {
        if (slaveUUID == null || slaveUUID.length() == 0)
            return;

        MessageDataItem msgItem = new MessageDataItem();
        msgItem.strDevUUID = slaveUUID;
        RightFragObservable.getInstance().notifyDragUiAll(msgItem);
        updateDragUICover(slaveUUID);
    }

    private void AddSlaveDragUI(String slaveUUID) {
        if (slaveUUID == null || slaveUUID.length() == 0)
            return;

        MessageDataItem msgItem = new MessageDataItem();
        msgItem.strDevUUID = slaveUUID;
        RightFragObservable.getInstance().notifyDragUiSlaveAdd(msgItem);
    }

    private void updateDragUICover(String slaveUUID) {
        if (slaveUUID == null || slaveUUID.length() == 0)
            return;

        MessageDataItem msgItem = new MessageDataItem();
        msgItem.strDevUUID = slaveUUID;
        RightFragObservable.getInstance().notifyDragUiAlbumCover(msgItem);
    }

    private void RemoveSlaveDragUI(String slaveUUID) {
        if (slaveUUID == null || slaveUUID.length() == 0)
            return;

        MessageDataItem msgItem = new MessageDataItem();
        msgItem.strDevUUID = slaveUUID;
        RightFragObservable.getInstance().notifyDragUiSlaveRemoved(msgItem);
    }

    public String getDlnaTrackMetaData() {
        return dlnaTrackMetaData;
    }

    /**
     * Parses a device metadata string into album info and notifies the UI. Nothing happens while
     * the app is in the background, and because the stored string is left untouched then, the
     * first call after returning to the foreground treats the metadata as new.
     */
    public void setDlnaTrackMetaData(String trackMetaData) {
        if (!WAApplication.instance.isAppInForeground())
            return;

        String oral = dlnaTrackMetaData;
        // Equal strings are skipped unless either is empty, so an empty string is processed each
        // time it arrives.
        if (!oral.equals(trackMetaData) || TextUtils.isEmpty(oral) || TextUtils.isEmpty(trackMetaData)) {
            mProgressDelayedTimer.resetDelayedTimer();
            dlnaTrackMetaData = trackMetaData;
            AlbumInfo tmpAlbumInfo = null;
            // The parser is chosen in this order: Spotify medium, Alexa family medium, Douban
            // source, basic-metadata sources, Pandora source, then generic DIDL. A parser
            // exception leaves tmpAlbumInfo null, which keeps the old albumInfo while history and
            // the album-info notifications below still run.
            if (isSpotifyPlay()) {
                try {
                    tmpAlbumInfo = SpotifyAlbumParser.parseAlbumInfo(trackMetaData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (isAlexaOrPandoraOrAudible()) {
                try {
                    tmpAlbumInfo = AlexaMetaParser.parse(trackMetaData).copyTo(new AlexaAlbumInfo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (getDlnaTrackSource().equals("Douban")) {
                try {
                    tmpAlbumInfo = DoubanMetaParser.parse(trackMetaData).copyTo(new DoubanAlbumInfo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (SourceTypeChecker.isBasicMetaSource(getDlnaTrackSource())) {
                AlbumMetadata basic = DidlParser.parseBasic(trackMetaData);
                tmpAlbumInfo = basic == null ? null : basic.copyTo(new AlbumInfo());

            } else if (SourceTypeChecker.isPandoraSource(getDlnaTrackSource())) {
                try {
                    tmpAlbumInfo = PandoraMetaParser.parse(trackMetaData).copyTo(new AlbumInfo());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    tmpAlbumInfo = DidlParser.parse(trackMetaData).copyTo(new AlbumInfo());
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.logError("UpdateUI 2", "update metadata parse  albumInfo failure: " + e.getMessage() + " ===" + trackMetaData);
                }
            }

            if (tmpAlbumInfo != null) {
                AppLogger.logError("UpdateUI 2", "update metadata parse  albumInfo ok ");
                // The title plus artist key decides whether the cover notification fires; changes
                // to other fields only reach the UI through the general album-info update.
                String oldKey = albumInfo.title + albumInfo.artist;
                String newKey = tmpAlbumInfo.title + tmpAlbumInfo.artist;
                if (albumInfo != null) {

                    // Douban and iHeartRadio results need their own subclass: if the current
                    // albumInfo is of another class, a fresh instance copies the common fields
                    // with parse plus the subclass fields; otherwise the parsed object simply
                    // replaces it.
                    if (tmpAlbumInfo instanceof DoubanAlbumInfo) {
                        if (!(albumInfo instanceof DoubanAlbumInfo)) {
                            DoubanAlbumInfo newAI = new DoubanAlbumInfo();
                            newAI.parse(tmpAlbumInfo);

                            DoubanAlbumInfo tmpAI = (DoubanAlbumInfo) tmpAlbumInfo;
                            newAI.StationID = tmpAI.StationID;
                            newAI.SongID = tmpAI.SongID;
                            newAI.Songlike = tmpAI.Songlike;
                            albumInfo = newAI;
                            newAI.sourceType = getDlnaTrackSource();
                        } else {
                            albumInfo = tmpAlbumInfo;
                            tmpAlbumInfo.sourceType = getDlnaTrackSource();
                        }

                    } else if (tmpAlbumInfo instanceof IHeartRadioAlbumInfo) {
                        if (!(albumInfo instanceof IHeartRadioAlbumInfo)) {
                            IHeartRadioAlbumInfo newAI = new IHeartRadioAlbumInfo();
                            newAI.parse(tmpAlbumInfo);
                            newAI.parseChildItem((IHeartRadioAlbumInfo) tmpAlbumInfo);

                            albumInfo = newAI;
                            newAI.sourceType = getDlnaTrackSource();
                        } else {
                            albumInfo = tmpAlbumInfo;
                            tmpAlbumInfo.sourceType = getDlnaTrackSource();
                        }
                    } else if (tmpAlbumInfo instanceof AlexaAlbumInfo) {
                        // Alexa and Spotify results always replace albumInfo outright, whatever
                        // its current class.
                        AppLogger.logTagged("TEST_ALBUM_INFO", "playMuteMusic tmpAlbumInfo AlexaAlbumInfo");
                        albumInfo = tmpAlbumInfo;
                        tmpAlbumInfo.sourceType = getDlnaTrackSource();
                    } else if (tmpAlbumInfo instanceof SpotifyAlbumInfo) {
                        AppLogger.logTagged("TEST_ALBUM_INFO", "playMuteMusic tmpAlbumInfo SpotifyAlbumInfo");
                        albumInfo = tmpAlbumInfo;
                        tmpAlbumInfo.sourceType = getDlnaTrackSource();
                    } else {

                        // All other results are copied into the existing albumInfo with parse,
                        // keeping its current class. For local music the SilencePlayer mute
                        // playback is started and the cover URI is redirected; for every other
                        // source it is stopped, and failures of either call are caught.
                        if (getDlnaTrackSource().equals(SourceTypes.localMusic)) {

                            try {
                                SilencePlayer.getInstance().startMute(deviceUUID);
                            } catch (Exception e) {
                            }

                            // point the cover URL at this phone's media server, keeping the path
                            String albumURI = tmpAlbumInfo.albumArtURI;
                            // Only the path is kept: for a URI whose text after the scheme is
                            // host:8080/covers/a.jpg, the first ':' is at index 4 and the next '/'
                            // at 9, so the result is the scheme, this phone's IP, ':' and
                            // MediaServerConfig.port, then /covers/a.jpg. Without a ':' or a later
                            // '/', the path is dropped.
                            StringBuffer sb = new StringBuffer();
                            if (!StringUtils.isEmpty(albumURI)) {
                                if (albumURI.startsWith("http://")) {
                                    String temp = albumURI.replace("http://", "");
                                    sb.append("http://");
                                    sb.append(NetworkUtils.getLocalIpAddress(WAApplication.instance) + ":" + MediaServerConfig.port);

                                    int spos = temp.indexOf(":");
                                    if (spos > 0) {
                                        int spos2 = temp.indexOf("/", spos);
                                        if (spos2 > 0) {
                                            String temp2 = temp.substring(spos2);
                                            sb.append(temp2);
                                        }
                                    }
                                    tmpAlbumInfo.albumArtURI = sb.toString();
                                }
                            }
                        } else {
                            try {
                                SilencePlayer.getInstance().stopMute(deviceUUID);
                            } catch (Exception e1) {
                                AppLogger.logTagged("Kitsound", "stopMutePlay Exception...");
                            }
                        }

                        albumInfo.parse(tmpAlbumInfo);
                        albumInfo.sourceType = getDlnaTrackSource();
                    }
                }

                // Track and art URIs are taken from the parsed result, not from albumInfo, and
                // neither setter notifies the UI.
                setDlnaTrackURI(tmpAlbumInfo.playUri);

                setDlnaAlbumArtURI(tmpAlbumInfo.albumArtURI);
                if (!oldKey.equals(newKey)) {

                    updateUI("album cover update ");
                    MessageDataItem msgItem = new MessageDataItem();
                    msgItem.strDevUUID = getDeviceUUID();
                    updateDragUI("album cover update ", msgItem);

                }
            }

            // History and the album-info notifications run for every processed change, even when
            // parsing failed.
            addHistory(albumInfo);

            MessageDataItem msgItem = new MessageDataItem();
            msgItem.strDevUUID = getDeviceUUID();
            updateDragUI("Action_Update_DragUI_AlbumInfo", msgItem);

            updateUI("album info update ");
        }
    }

    /**
     * Saves the track to album history only when it has a non-blank play URI and its source is a
     * music, playlist or station source other than Pandora. When AlbumUtils reports an index of
     * 100 or more, the current album is pushed first, whether or not this track is saved.
     */
    private void addHistory(AlbumInfo info) {
        if (info == null)
            return;

        boolean isPlayTrack = false;

        if (info.playUri.trim().length() > 0) {
            String sourceType = info.getSourceType();

            isPlayTrack |= SourceTypeChecker.isMusicSource(sourceType);

            isPlayTrack |= SourceTypeChecker.isPlaylistSource(sourceType);

            isPlayTrack |= SourceTypeChecker.isStationSource(sourceType);

            if (SourceTypeChecker.isPandoraSource(sourceType))
                isPlayTrack = false;

            if (AlbumUtils.getAlbumIndex() >= 100) {
                AlbumUtils.pushAlbum(AlbumUtils.getCurrentAlbum());
            }

            if (isPlayTrack) {
                AlbumUtils.saveAlbum(info);
            }
        }
    }

    /**
     * Position reported by the device: dropped while mProgressDelayedTimer is not valid unless
     * upnp_version is 1000 or more, and negative or unchanged values are ignored. The UI is
     * notified only while the status is PAUSED_PLAYBACK.
     */
    public synchronized void setDlnaTickTime(long tickTime) {
        if (!mProgressDelayedTimer.isValidate() && upnp_version < 1000)
            return;

        if (dlnaTickTime != tickTime && tickTime >= 0) {
            dlnaTickTime = tickTime;

            if (getDlnaPlayStatus().equals("PAUSED_PLAYBACK")) {
                updateUI("tick time update ");
            }
        }
    }

    /**
     * Position from the automatic feed: skipped while the manual progress timer is refreshing,
     * then gated by its own timer; any accepted new nonnegative value notifies.
     */
    public synchronized void setDlnaTickTimeByAuto(long tickTime) {

        if (mProgressDelayedTimer.isRefreshing())
            return;
        if (!mProgressAutoDelayedTimer.isValidate() && upnp_version < 1000)
            return;

        if (dlnaTickTime != tickTime && tickTime >= 0) {
            dlnaTickTime = tickTime;
            updateUI("tick time update ");

        }
    }

    /**
     * Position chosen on the phone: restarts mProgressDelayedTimer, the timer setDlnaTickTime
     * checks, before storing and notifying.
     */
    public synchronized void setDlnaTickTimeByLocal(long tickTime) {
        mProgressDelayedTimer.updateStartTime();

        if (dlnaTickTime != tickTime && tickTime >= 0) {
            dlnaTickTime = tickTime;
            updateUI("tick time update ");

        }
    }

    public long getDlnaTickTime() {
        return dlnaTickTime;
    }

    public void setDlnaTotalTime(long totalTime) {
        if (dlnaTotalTime != totalTime) {
            dlnaTotalTime = totalTime;
        }
    }

    public long getDlnaTotalTime() {
        return dlnaTotalTime;
    }

    /**
     * The medium checks compare the trimmed medium name case-insensitively; a null medium never
     * matches.
     */
    public boolean isSpotifyPlay() {
        if (dlnaPlayMedium == null)
            return false;
        if (dlnaPlayMedium.trim().equalsIgnoreCase("SPOTIFY"))
            return true;
        else
            return false;
    }

    public boolean isAlexa() {
        if (dlnaPlayMedium == null)
            return false;
        if (dlnaPlayMedium.trim().toUpperCase().equals("ALEXA"))
            return true;
        else
            return false;
    }

    public boolean isAlexaOrPandora() {
        if (dlnaPlayMedium == null)
            return false;

        return dlnaPlayMedium.trim().toUpperCase().equals("ALEXA")
                || dlnaPlayMedium.trim().toUpperCase().equals("ALEXA_PANDORA");
    }

    public boolean isAlexaOrPandoraOrAudible() {
        if (dlnaPlayMedium == null)
            return false;

        return dlnaPlayMedium.trim().toUpperCase().equals("ALEXA")
                || dlnaPlayMedium.trim().toUpperCase().equals("ALEXA_PANDORA")
                || dlnaPlayMedium.trim().toUpperCase().equals("ALEXA_AUDIBLE");
    }

    public boolean isAlexaPandora() {
        if (dlnaPlayMedium == null)
            return false;
        if (dlnaPlayMedium.trim().toUpperCase().equals("ALEXA_PANDORA"))
            return true;
        else
            return false;
    }

    /**
     * True only for the iHeartRadio source once setDlnaTrackMetaData has produced an
     * IHeartRadioAlbumInfo; the Custom and Live checks below build on it and compare stationType
     * case-insensitively.
     */
    public boolean isNewIHeartRadio() {
        if (null == albumInfo)
            return false;

        if (null != getDlnaTrackSource() && getDlnaTrackSource().equals("iHeartRadio") && albumInfo instanceof IHeartRadioAlbumInfo) {
            return true;
        }
        return false;
    }

    public boolean isIHeartRadioCustom() {
        if (null == albumInfo)
            return false;

        if (isNewIHeartRadio()) {
            return ((IHeartRadioAlbumInfo) albumInfo).stationType.toUpperCase().equals("CUSTOM");
        }
        return false;
    }

    public boolean isIHeartRadioLive() {
        if (null == albumInfo)
            return false;

        if (isNewIHeartRadio()) {
            return ((IHeartRadioAlbumInfo) albumInfo).stationType.toUpperCase().equals("LIVE");
        }
        return false;
    }

    public String getDlnaTrackSource() {
        return dlnaTrackSource;
    }

    /**
     * albumInfo.sourceType is overwritten on every call, even when the source is unchanged and no
     * notification fires.
     */
    public void setDlnaTrackSource(String trackSource) {
        String oral = dlnaTrackSource;
        albumInfo.sourceType = trackSource;
        if (!oral.equals(trackSource)) {
            dlnaTrackSource = trackSource;

            updateUI("tracksource update ");
        }
    }

    public String getDlnaPlayMedium() {
        return dlnaPlayMedium;
    }

    private AtomicInteger atomicPlayMedium = new AtomicInteger();

    /**
     * Encodes the name as UTF-8 and decodes it with the platform default charset. On a change it
     * notifies and, for the active device, maps the name to a source id and refreshes the slide
     * menu; on an unchanged name it still resyncs the menu when the active device's menu shows a
     * different id.
     */
    public void setDlnaPlayMedium(String playMedium) {
        String oral = dlnaPlayMedium;
        try {
            playMedium = new String(playMedium.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DeviceItem item = WAApplication.instance.activeDevice;

        if (!oral.equals(playMedium)) {
            dlnaPlayMedium = playMedium;

            updateUI("tracksource update ");

            if (item != null && getDeviceUUID().length() != 0) {
                if (getDeviceUUID().equals(item.uuid)) {
                    int srcId = SourceUtils.sourceNameToId(playMedium);
                    MenuSlideManager.getInstance().getSlideModel().setSourceId(srcId);

                    MenuSlideManager.getInstance().refreshLocalMusic();
                    MenuSlideManager.getInstance().notifyLocalMusicBars();
                }
            }
        } else {
            if (isSelectedUUID()) {
                int srcId = SourceUtils.sourceNameToId(playMedium);
                if (srcId != MenuSlideManager.getInstance().getSlideModel().getSourceId()) {
                    MenuSlideManager.getInstance().getSlideModel().setSourceId(srcId);

                    MenuSlideManager.getInstance().refreshLocalMusic();
                    MenuSlideManager.getInstance().notifyLocalMusicBars();
                }
            }
        }
    }

    /**
     * Stores the medium without the change check and sets the slide-menu source with
     * setSourceIdByLocal whether or not this is the active device; updateUI still only notifies
     * for the active one.
     */
    public void setDlnaPlayMediumByLocal(String playMedium) {
        atomicPlayMedium.set(1);

        dlnaPlayMedium = playMedium;
        int srcId = SourceUtils.sourceNameToId(playMedium);
        MenuSlideManager.getInstance().getSlideModel().setSourceIdByLocal(srcId);

        updateUI("tracksource update ");
    }

    public String getDlnaPlayStatus() {
        return dlnaPlayStatus;
    }

    /**
     * Null is ignored, and the value is gated by mPausePlayDelayedTimer unless upnp_version is
     * 1000 or more. A change notifies both UI paths and calls notifyFragmentHidden on the slide
     * menu.
     */
    public void setDlnaPlayStatus(String playStatus) {
        if (playStatus == null)
            return;

        if (!mPausePlayDelayedTimer.isValidate() && upnp_version < 1000)
            return;

        if (!dlnaPlayStatus.equals(playStatus)) {
            dlnaPlayStatus = playStatus;
            MasterDeviceRegistry.getInstance().findDevice(deviceUUID);

            updateUI("play status update");

            MessageDataItem msgItem = new MessageDataItem();
            msgItem.strDevUUID = getDeviceUUID();
            updateDragUI("play status update", msgItem);

            MenuSlideManager.getInstance().notifyFragmentHidden();
        }
    }

    /**
     * Play status set from the phone: restarts mPausePlayDelayedTimer, the timer the remote setter
     * checks, then notifies in the same way.
     */
    public void setDlnaPlayStatusByLocal(String playStatus) {
        mPausePlayDelayedTimer.updateStartTime();

        if (!dlnaPlayStatus.equals(playStatus)) {
            dlnaPlayStatus = playStatus;
            updateUI("play status update");

            MessageDataItem msgItem = new MessageDataItem();
            msgItem.strDevUUID = getDeviceUUID();
            updateDragUI("play status update", msgItem);

            MenuSlideManager.getInstance().notifyFragmentHidden();
        }
    }

    public int getDlnaPlayMode() {
        return dlnaPlayMode;
    }

    /**
     * Loop mode from the device, gated by mLoopModeDelayedTimer unless upnp_version is 1000 or
     * more; only updateUI is notified.
     */
    public void setDlnaPlayMode(int playMode) {
        if (!mLoopModeDelayedTimer.isValidate() && upnp_version < 1000)
            return;

        if (dlnaPlayMode != playMode) {
            dlnaPlayMode = playMode;

            updateUI("play mode update ");

        }
    }

    /**
     * Neither checks nor restarts the loop-mode timer.
     */
    public void setDlnaPlayModeByLocal(int playMode) {
        if (dlnaPlayMode != playMode) {
            dlnaPlayMode = playMode;
            updateUI("play mode update ");
        }
    }

    /**
     * Both stamp and lastStamp must parse as int, or NumberFormatException escapes. With lastStamp
     * 5000, stamp 4000 is 1000 away and older, so it is dropped; stamp 70000 is 65000 away, so
     * lastStamp resets to 0 and a new channel is accepted; stamp 0 is accepted whenever the
     * channel differs.
     */
    public synchronized void setDlnaCurrentChannle(int channel, String stamp) {

        // a stamp far from the last one resets the ordering; older stamps are ignored
        int tmpValue = Integer.parseInt(stamp);
        int lastValue = Integer.parseInt(lastStamp);
        if (Math.abs(lastValue - tmpValue) > 60000) {
            lastStamp = "0";
            lastValue = Integer.parseInt(lastStamp);
        }
        if (dlnaChannel != channel && (tmpValue >= lastValue || tmpValue == 0)) {

            lastStamp = stamp;
            dlnaChannel = channel;
            updateUI("channel update ");

            MessageDataItem msgItem = new MessageDataItem();
            msgItem.strDevUUID = getDeviceUUID();
            updateDragUI("Action_Update_DragUI_Channel", msgItem);
        }
    }

    /**
     * Shared by the stamped channel and volume setters and overwritten by setTimeStamp, so a stamp
     * accepted for one also orders the other.
     */
    String lastStamp = "0";

    public synchronized void setTimeStamp(String ts) {

        this.lastStamp = ts;
    }

    /**
     * A call within 300 of the previous one, by currentTimeMillis, is dropped, and startVolumeTime
     * advances even when the stamp check or an unchanged volume then rejects the value; calls at
     * 1000 and 1200 drop the second. The same stamp rules as the channel setter follow.
     */
    public synchronized void setDlnaCurrentVolume(int volume, String stamp) {

        long curTime = System.currentTimeMillis();
        if (curTime - startVolumeTime <= 300)
            return;

        startVolumeTime = curTime;

        int tmpValue = Integer.parseInt(stamp);
        int lastValue = Integer.parseInt(lastStamp);

        if (Math.abs(lastValue - tmpValue) > 60000) {
            lastStamp = "0";
            lastValue = Integer.parseInt(lastStamp);
        }

        if (dlnaCurrentVolume != volume && (tmpValue >= lastValue || tmpValue == 0)) {

            lastStamp = stamp;
            dlnaCurrentVolume = volume;
            updateUI("volume update ");

            MessageDataItem msgItem = new MessageDataItem();
            msgItem.strDevUUID = getDeviceUUID();
            msgItem.obj = dlnaCurrentVolume;
            updateDragUI("Action_Update_DragUI_Volume", msgItem);
        }
    }

    long startVolumeTime = 0;

    /**
     * Unstamped remote volume, gated by mVolumeDelayedTimer unless upnp_version is 1000 or more;
     * it puts the volume in msgItem.obj and sends no group-volume update.
     */
    public synchronized void setDlnaCurrentVolume(int volume) {
        if (!mVolumeDelayedTimer.isValidate() && upnp_version < 1000)
            return;

        if (dlnaCurrentVolume != volume) {
            dlnaCurrentVolume = volume;
            updateUI("volume update ");

            MessageDataItem msgItem = new MessageDataItem();
            msgItem.strDevUUID = getDeviceUUID();
            msgItem.obj = dlnaCurrentVolume;
            updateDragUI("Action_Update_DragUI_Volume", msgItem);
        }
    }

    /**
     * Volume set from the phone or copied onto a slave: no gate and no stamp; it adds a
     * group-volume notification but leaves msgItem.obj unset.
     */
    public synchronized void setDlnaCurrentVolumeByLocal(int volume) {
        if (dlnaCurrentVolume != volume) {
            dlnaCurrentVolume = volume;
            updateUI("volume update ");

            MessageDataItem msgItem = new MessageDataItem();
            msgItem.strDevUUID = getDeviceUUID();
            updateDragUI("Action_Update_DragUI_Volume", msgItem);
            updateDragUI_Group_Volume();
        }
    }

    public void updateDragUI_Group_Volume() {

        if (getDeviceUUID().length() == 0)
            return;

        MessageDataItem msgItem = new MessageDataItem();
        msgItem.strDevUUID = getDeviceUUID();
        RightFragObservable.getInstance().notifyDragUiGroupVolume(msgItem);
    }

    public int getDlnaCurrentVolume() {
        return dlnaCurrentVolume;
    }

    /**
     * A null value is ignored; changes reach only updateUI, where "mute update " falls into
     * notifyUpdateAll.
     */
    public void setDlnaDesireMute(String trackMute) {
        String oral = dlnaDesireMute;
        if (trackMute != null && !oral.equals(trackMute)) {
            dlnaDesireMute = trackMute;

            updateUI("mute update ");
        }
    }

    public String getDlnaDesireMute() {
        return dlnaDesireMute;
    }

    /**
     * Stored silently; URI changes send no UI update.
     */
    public void setDlnaTrackURI(String trackURI) {
        if (!dlnaTrackURI.equals(trackURI)) {
            dlnaTrackURI = trackURI;
        }
    }

    public String getDlnaTrackURI() {
        return dlnaTrackURI;
    }

    public void setDlnaAlbumArtURI(String albumArtURI) {
        if (!dlnaAlbumArtURI.equals(albumArtURI)) {
            dlnaAlbumArtURI = albumArtURI;
        }
    }


    public String getDlnaAlbumArtURI() {
        return dlnaAlbumArtURI;
    }

    /**
     * Unstamped channel setter used when copying a slave's channel; it neither checks nor updates
     * lastStamp.
     */
    public void setDlnaChannel(int channel) {
        if (dlnaChannel != channel) {
            dlnaChannel = channel;
            updateUI("channel update ");

            MessageDataItem msgItem = new MessageDataItem();
            msgItem.strDevUUID = getDeviceUUID();
            updateDragUI("Action_Update_DragUI_Channel", msgItem);
        }
    }

    public int getDlnaChannel() {
        return dlnaChannel;
    }

    public boolean isStatusPlayingOrPaused() {
        if (null != dlnaPlayStatus && (dlnaPlayStatus.equals("PLAYING") || dlnaPlayStatus.equals("PAUSED_PLAYBACK"))) {
            return true;
        }
        return false;
    }

    public AlbumInfo getAlbumInfo() {
        return albumInfo;
    }

    public AlbumInfo getNextAlbumInfo() {
        return nextAlbumInfo;
    }

    /**
     * Returns the same value as serialVersionUID.
     */
    public static long getSerialversionuid() {
        return 1L;
    }
}
