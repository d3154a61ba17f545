/*
 * Tracks one UPnP renderer for the app: it subscribes through the Cling control point to the
 * AVTransport, RenderingControl and vendor PlayQueue services, parses each event's changed values
 * and writes them onto the DeviceItem's devInfoExt, registries and broadcasts. Every instance
 * method that talks to the device first re-resolves the Cling Device by uuid through
 * refreshDevice, so the device field is only a cache of the latest lookup. startPolling runs a
 * 5-second timer that calls queryStatus and a 1-second timer that advances the on-screen play
 * position. A status reply whose SubNum is below 2 makes the pooled session for the same uuid call
 * subscribeAll again. release sets the shared stopped flag, which both timer tasks check, then
 * cancels the timers and closes the socket controller.
 */
package com.galsaza.service;

import android.content.Intent;

import com.app.socket.UartSocketThread;
import com.logger.ConsoleLog;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceListHolder;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.PlayQueueMessage;
import com.galsaza.model.albuminfo.AlbumInfoNotifier;
import com.galsaza.model.equaliser.EqualiserManager;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.service.callback.DeviceStatusCallback;
import com.galsaza.service.callback.renderingcontrol.DeviceCommands;
import com.galsaza.service.callback.lastchange.EventParser;
import com.galsaza.service.callback.queue.ModeCommands;
import com.galsaza.service.callback.avtransport.StatusQueries;
import com.galsaza.utils.AlbumSource;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareChecker;
import com.galsaza.utils.GsonUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.deviceinfo.model.EqValue;
import config.AppConfig;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.model.types.UDAServiceType;

/**
 * Holds the UPnP event subscriptions, status polling timers and transport commands of one device.
 */
public class DlnaDeviceSession {

    // ── Dependencies ───────────────────────────────────────────

    Device device;
    /**
     * Source of the uuid used for every device lookup and the target of all parsed values.
     * refreshDevice dereferences it without a check, so it must be non-null before any command or
     * subscription runs.
     */
    private DeviceItem deviceItem;
    /**
     * Time in milliseconds of the last setVolume call that was actually sent. Only setVolume reads
     * or writes it, despite the name.
     */
    long lastSeekTime = 0;
    /**
     * Both timers are created lazily by startPolling and cancelled and set back to null by
     * release.
     */
    public Timer tickTimer, statusTimer;
    public AlbumSource syncHelper = new AlbumSource();
    private int state = -1;
    final String playQueueServiceId = "urn:wiimu-com:serviceId:PlayQueue";

    // ── Constants ──────────────────────────────────────────────

    /** Volume set rate-limit window in milliseconds. */
    private static final long VOL_SEEK_INTERVAL_MS = 150;

    /** Maximum retry count for subscription loops. */
    private static final int MAX_SUBSCRIPTION_RETRIES = 4;

    /** Status poll interval in milliseconds. */
    private static final long POLL_INTERVAL_MS = 5000;

    /** Tick timer interval in milliseconds. */
    private static final long TICK_INTERVAL_MS = 1000;
    /**
     * queryStatus and refreshPlayStatus resubscribe when the reported SubNum is below this value,
     * so only SubNum 0 or 1 triggers it.
     */
    private final int subNumLimit = 2;

    // ── Retry counters ─────────────────────────────────────────

    int avTransportRetries = 0;
    /**
     * Consecutive failure counters for the AVTransport and RenderingControl subscriptions. Each is
     * reset to 0 when its subscription receives an event and when its limit is exceeded, so each
     * failure streak gets a fresh budget.
     */
    int renderRetries = 0;

    /**
     * Set through setSubscriptionController and closed by release; this class never opens it.
     */
    private UartSocketThread subscriptionController;

    // ── Constructor ─────────────────────────────────────────────

    private long startTime = 0;
    /**
     * Grace period after construction. Until more than 9000 ms have passed since startTime, status
     * replies do not update the device's internet flag.
     */
    private final long timeoutMillis = 9000;

    /**
     * Records the creation time that the internet-flag grace period in the status handlers is
     * measured from.
     */
    public DlnaDeviceSession(DeviceItem deviceItem) {
        this.deviceItem = deviceItem;
        startTime = System.currentTimeMillis();
    }

    // ── Volume control (with rate limiting) ─────────────────────

    private boolean firstUpdate = true;

    /**
     * Rate-limited volume set. A call made within 150 ms of the last accepted call is dropped, not
     * queued. Example: calls at t=0, 100 and 200 ms send the first, drop the second (100 ≤ 150)
     * and send the third (200 − 0 > 150), because lastSeekTime only moves on accepted calls. The
     * reply and any exception are ignored.
     */
    public void setVolume(int volume) {
        try {
            if (System.currentTimeMillis() - lastSeekTime <= VOL_SEEK_INTERVAL_MS) {
                return;
            }
            // The timestamp is taken before the command is sent, so a call that later fails still
            // blocks calls for the next 150 ms.
            lastSeekTime = System.currentTimeMillis();
            DeviceCommands.setVolume(volume, refreshDevice(), new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map r) {
                }

                @Override
                public void onFailure(Throwable r) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Static wrapper that takes the Device directly instead of resolving it by uuid. An exception
     * thrown synchronously while starting the request is passed to the callback's onFailure; with
     * a null callback it is dropped.
     */
    public static void queryDeviceInfo(Device device, DeviceStatusCallback callback) {
        try {
            DeviceCommands.getControlDeviceInfo(device, callback);
        } catch (Exception r) {
            if (callback != null) {
                callback.onFailure(r);
            }
        }
    }

    /**
     * Subscribe to AVTransport events, resubscribing on failure until the retry limit is passed.
     */
    public void subscribeAVTransport() {
        // Retry limit check. The first call runs with the counter at 0, and each failure
        // increments it and calls again. The call made once the counter reaches 5 resets it and
        // stops, so one failure streak makes at most five subscription attempts.
        if (avTransportRetries > MAX_SUBSCRIPTION_RETRIES) {
            avTransportRetries = 0;
            return;
        }

        // Re-resolves the device by uuid. If the holder no longer knows the uuid, the method logs
        // and returns without subscribing or retrying.
        refreshDevice();
        if (device == null) {
            DebugLog.v("UPNP-SEARCH", "mediaRender == null makeDlnaSubscriptionAVTransport");
            return;
        }

        // Looks the service up by its UDA service id. A device without AVTransport gets no
        // subscription and no retry.
        Service dlnaService = device.findService(new UDAServiceId("AVTransport"));
        if (dlnaService == null) {
            DebugLog.v("UPNP-SEARCH", "service == null makeDlnaSubscriptionAVTransport");
            return;
        }

        // The callback is built first and executed at the end of the method. Every state change it
        // makes goes through deviceItem, not through the device that was resolved here.
        org.teleal.cling.controlpoint.SubscriptionCallback bh = new org.teleal.cling.controlpoint.SubscriptionCallback(dlnaService) {

            @Override
            protected void established(org.teleal.cling.model.gena.GENASubscription subscription) {
                DebugLog.logError("subscription",
                        "AVTransport:Subscription:established:" + subscription.getSubscriptionId());
            }

            // synchronized on this callback instance, so events for this AVTransport subscription
            // are parsed one at a time.
            @Override
            protected synchronized void eventReceived(org.teleal.cling.model.gena.GENASubscription subscription) {
                // Any received event proves the subscription works, so the failure budget starts
                // again from zero.
                avTransportRetries = 0;
                DebugLog.logError("subscription",
                        "AVTransport:Subscription:eventReceived:" + subscription.getCurrentValues());
                // A null map means the event carried no parsable LastChange values, and nothing is
                // updated.
                Map<String, String> MC = EventParser.getAvTransportLastChanges(subscription);
                if (MC == null) {
                    return;
                }
                try {
                    // An event that carries a duration or track metadata is treated as a track
                    // change and updates every field it contains. The else-branch handles events
                    // that only report transport state.
                    if (MC.containsKey("CurrentTrackDuration") || MC.containsKey("CurrentTrackMetaData")) {
                        String mPlayMedium = MC.get("PlaybackStorageMedium");
                        String mPlayStatus = MC.get("TransportState");
                        String mTrackSource = MC.get("TrackSource");
                        String mTrackMetaData = MC.get("CurrentTrackMetaData");
                        String mTotal = MC.get("CurrentTrackDuration");
                        try {
                            if (deviceItem != null) {
                                // The play status is written whatever its value. The remaining
                                // fields are written only when this event contains them, so
                                // missing ones keep their previous values.
                                deviceItem.devInfoExt.setDlnaPlayStatus(mPlayStatus);
                                if (mPlayMedium != null) {
                                    deviceItem.devInfoExt.setDlnaPlayMedium(mPlayMedium);
                                }
                                if (mTrackSource != null) {
                                    // The raw TrackSource value is normalized by the library's
                                    // TrackSourceName before it is stored.
                                    deviceItem.devInfoExt.setDlnaTrackSource(
                                            org.teleal.cling.support.playqueue.callback.model.TrackSourceName.normalize(mTrackSource));
                                }
                                if (mTrackMetaData != null) {
                                    // Track metadata arrives encoded inside the LastChange event
                                    // and is decoded before it is stored.
                                    String MetaDataCode = org.teleal.cling.support.playqueue.callback.MetadataDecoder.decode(mTrackMetaData);
                                    deviceItem.devInfoExt.setDlnaTrackMetaData(MetaDataCode);
                                }
                                if (mTotal != null) {
                                    // Cling's fromTimeString turns an H:MM:SS string into seconds;
                                    // for example "0:03:25" becomes 205. The same value is written
                                    // as both the tick time and the total time.
                                    long TotalTime = org.teleal.cling.model.ModelUtil.fromTimeString(mTotal);
                                    deviceItem.devInfoExt.setDlnaTickTime(TotalTime);
                                    deviceItem.devInfoExt.setDlnaTotalTime(TotalTime);
                                }

                                // The track number from this event is forwarded to the menu as a
                                // CurrentIndex play-queue message keyed by the device uuid.
                                if (MC.containsKey("CurrentTrack")) {
                                    String curretIndex = MC.get("CurrentTrack");
                                    PlayQueueMessage PQ = new PlayQueueMessage(deviceItem.uuid,
                                            PlayQueueMessage.PlayQueueMessageType.CurrentIndex, curretIndex);
                                    MenuSlideManager.getInstance().notifyPlayQueueChanged(PQ);
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions thrown while storing values are caught here, so the
                            // fields stored before the failing setter keep their new values.
                            e.printStackTrace();
                        }

                    } else if (MC.containsKey("TransportState")) {
                        if (MC.containsKey("A_ARG_TYPE_SeekTarget")) {
                            String playStatus = MC.get("TransportState");
                            // The seek target, in seconds, becomes the current tick position
                            // together with the new state.
                            long mTimeTotal = org.teleal.cling.model.ModelUtil.fromTimeString(MC.get("A_ARG_TYPE_SeekTarget"));
                            if (deviceItem != null) {
                                deviceItem.devInfoExt.setDlnaPlayStatus(playStatus);
                                deviceItem.devInfoExt.setDlnaTickTime(mTimeTotal);
                            }

                        } else if (MC.containsKey("CurrentTrackDuration")) {
                            String mPlayStatus = MC.get("TransportState");
                            // The duration updates only the total time here; the tick position is
                            // left unchanged.
                            long mTotal = org.teleal.cling.model.ModelUtil.fromTimeString(MC.get("CurrentTrackDuration"));
                            if (deviceItem != null) {
                                deviceItem.devInfoExt.setDlnaPlayStatus(mPlayStatus);
                                deviceItem.devInfoExt.setDlnaTotalTime(mTotal);
                            }
                        } else {
                            String mPlayStatus = MC.get("TransportState");
                            if (deviceItem != null) {
                                deviceItem.devInfoExt.setDlnaPlayStatus(mPlayStatus);
                            }
                        }

                    } else {
                        if (MC.containsKey("A_ARG_TYPE_SeekTarget")) {
                        }
                    }

                } catch (Exception e) {
                }
                // Logged for every event with a non-null map, whatever branch ran.
                DebugLog.logError("subscription", "\nAVTransport:Subscription:received---- parse end---");

            }

            @Override
            protected void failed(org.teleal.cling.model.gena.GENASubscription subscription, UpnpResponse responseStatus,
                             Exception exception, String defaultMsg) {
                DebugLog.logError("ACME-UI", "subscriptionAVTransport:Subscription:failed ");
                // Each failure increments the counter and subscribes again at once, with no delay.
                // The limit check at the top of subscribeAVTransport ends the streak.
                avTransportRetries++;
                subscribeAVTransport();
            }

            @Override
            protected void ended(org.teleal.cling.model.gena.GENASubscription subscription, CancelReason reason,
                             UpnpResponse responseStatus) {
                DebugLog.logError("subscription",
                        "AVTransport:Subscription:ended:" + subscription.getSubscriptionId());
            }

            @Override
            protected void eventsMissed(org.teleal.cling.model.gena.GENASubscription subscription, int numberOfMissedEvents) {
                DebugLog.logError("subscription",
                        "AVTransport:Subscription:missed:" + subscription.getSubscriptionId());
            }
        };

        // If the Android UPnP service is not bound, the callback is never executed, and no failure
        // is counted or retried.
        AndroidUpnpService androidUpnpService = WAApplication.instance.upnpService;
        if (androidUpnpService != null) {
            androidUpnpService.getControlPoint().execute(bh);
        }
    }

    // ── Public API methods ──────────────────────────────────────

    /**
     * Subscribe to AVTransport, RenderingControl and PlayQueue events.
     */
    public void subscribeAll() {
        // Subscribes to the three services in a fixed order. Only AVTransport and RenderingControl
        // retry on failure.
        subscribeAVTransport();
        subscribeRenderingControl();
        subscribePlayQueue();
    }

    /**
     * Subscribes to the vendor PlayQueue service. Any exception while setting up the subscription
     * is swallowed, and a failed subscription is not retried.
     */
    public void subscribePlayQueue() {
        try {
            refreshDevice();
            if (device == null) {
                DebugLog.v("UPNP-SEARCH", "mediaRender is null makeDlnaSubscriptionPlayQueue");
                return;
            }
            // The service is matched by its full vendor service id, parsed by ServiceId.valueOf,
            // rather than by a UDA id.
            Service dlnaService = device.findService(ServiceId.valueOf("urn:wiimu-com:serviceId:PlayQueue"));
            if (dlnaService == null) {
                DebugLog.v("UPNP-SEARCH", "service is null makeDlnaSubscriptionPlayQueue");
                return;
            }
            org.teleal.cling.controlpoint.SubscriptionCallback bh = new org.teleal.cling.controlpoint.SubscriptionCallback(dlnaService) {

                @Override
                protected void established(org.teleal.cling.model.gena.GENASubscription subscription) {
                    DebugLog.logError("subscription",
                            "AVTransport:Subscription:established:" + subscription.getSubscriptionId());
                }

                @Override
                protected void eventReceived(org.teleal.cling.model.gena.GENASubscription subscription) {
                    // A null map means there is nothing to apply for this event.
                    Map<String, String> MC = EventParser.getPlayQueueLastChanges(subscription);
                    if (MC == null) {
                        return;
                    }
                    // Only one play-queue message is sent per event. If both the playlist name and
                    // CurrentIndex are present, the index message is assigned later and replaces
                    // the name message.
                    PlayQueueMessage PQ = null;
                    if (deviceItem != null) {
                        String uuid = deviceItem.uuid;
                        if (MC.containsKey("CurretPlayListName")) {
                            String mCurretPlayListName = MC.get("CurretPlayListName");
                            PQ = new PlayQueueMessage(uuid,
                                    PlayQueueMessage.PlayQueueMessageType.CurretPlayListName, mCurretPlayListName);
                        }
                        // The key is matched exactly as spelled. Its value is parsed as an integer
                        // play mode and stored on devInfoExt; it produces no menu message.
                        if (MC.containsKey("LoopMpde")) {
                            if (deviceItem != null) {
                                String mode = MC.get("LoopMpde");
                                deviceItem.devInfoExt.setDlnaPlayMode(Integer.parseInt(mode));
                            }
                        }
                        if (MC.containsKey("CurrentIndex")) {
                            String curretIndex = MC.get("CurrentIndex");
                            PQ = new PlayQueueMessage(uuid, PlayQueueMessage.PlayQueueMessageType.CurrentIndex,
                                    curretIndex);
                        }

                        // The menu is notified only when at least one of the two queue keys was
                        // present.
                        if (PQ != null) {
                            MenuSlideManager.getInstance().notifyPlayQueueChanged(PQ);
                        }

                        if (MC.containsKey("online")) {
                            String online = MC.get("online");
                        }
                    }
                }

                // The body is empty, so a failed PlayQueue subscription is neither logged nor
                // retried, unlike the other two services.
                @Override
                protected void failed(org.teleal.cling.model.gena.GENASubscription subscription, UpnpResponse responseStatus,
                                 Exception exception, String defaultMsg) {

                }

                @Override
                protected void ended(org.teleal.cling.model.gena.GENASubscription subscription, CancelReason reason,
                                 UpnpResponse responseStatus) {
                    DebugLog.logError("subscription",
                            "AVTransport:Subscription:ended:" + subscription.getSubscriptionId());
                }

                @Override
                protected void eventsMissed(org.teleal.cling.model.gena.GENASubscription subscription, int numberOfMissedEvents) {

                }
            };

            AndroidUpnpService androidUpnpService = WAApplication.instance.upnpService;
            if (androidUpnpService != null) {
                androidUpnpService.getControlPoint().execute(bh);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Retry limit for the RenderingControl subscription; it has the same value as
     * MAX_SUBSCRIPTION_RETRIES.
     */
    final int maxRetries = 4;

    /**
     * Subscribe to RenderingControl events, resubscribing on failure until the retry limit is passed.
     */
    private void subscribeRenderingControl() {
        // Same limit scheme as AVTransport: at most five attempts per failure streak, after which
        // the counter resets to 0 for later calls.
        if (renderRetries > maxRetries) {
            renderRetries = 0;
            return;
        }

        refreshDevice();
        if (device == null) {
            DebugLog.v("UPNP-SEARCH", "mediaRender is null makeDlnaSubscriptionRenderingControl");
            return;
        }

        // A device without a RenderingControl service gets no subscription and no retry.
        Service dlnaService = device.findService(new UDAServiceId("RenderingControl"));
        if (dlnaService == null) {
            DebugLog.v("UPNP-SEARCH", "service is null makeDlnaSubscriptionRenderingControl");
            return;
        }

        org.teleal.cling.controlpoint.SubscriptionCallback bh = new org.teleal.cling.controlpoint.SubscriptionCallback(dlnaService) {

            @Override
            protected void established(org.teleal.cling.model.gena.GENASubscription subscription) {
                DebugLog.logError("subscription",
                        "AVTransport:Subscription:established:" + subscription.getSubscriptionId());
            }

            @Override
            protected void eventReceived(org.teleal.cling.model.gena.GENASubscription subscription) {
                // Resets the failure budget as soon as any RenderingControl event arrives, before
                // the event is parsed.
                renderRetries = 0;
                Map<String, String> MC = EventParser.getRenderingControlLastChanges(subscription);
                if (MC == null) {
                    return;
                }
                try {
                    // Handled independently of the if/else chain below, so an event can both
                    // broadcast the skip hint and update volume or other fields.
                    if (MC.containsKey("NextInvalid")) {
                        Intent intent = new Intent("alexa pandora skip limit");
                        intent.putExtra("skip_limit_hint", MC.get("NextInvalid"));
                        intent.putExtra("uuid", deviceItem.uuid);
                        WAApplication.instance.sendBroadcast(intent);
                    }

                    // Default volume timestamp for events from newer firmware that omit TimeStamp.
                    String timeStamp = "0";
                    // The volume is applied only when Mute and Volume arrive together. Devices
                    // with upnp_version below 1000 store the bare volume, and newer ones store it
                    // with the event's TimeStamp. For example, a upnp_version of "1005" takes the
                    // timestamped path.
                    if (MC.containsKey("Mute") && MC.containsKey("Volume")) {
                        String mVolume = MC.get("Volume");
                        int volume = Integer.parseInt(mVolume);
                        int upnp_version = Integer.parseInt(deviceItem.devStatus.upnp_version);
                        if (upnp_version < 1000) {
                            if (deviceItem != null) {
                                deviceItem.devInfoExt.setDlnaCurrentVolume(volume);
                            }
                        } else if (upnp_version >= 1000) {
                            if (MC.containsKey("TimeStamp")) {
                                timeStamp = MC.get("TimeStamp").toString();
                            }
                            if (deviceItem != null) {
                                deviceItem.devInfoExt.setDlnaCurrentVolume(volume, timeStamp);
                            }
                        }
                        // After storing the volume, a UI broadcast and a group volume refresh
                        // follow, whichever version branch ran.
                        WAApplication.instance
                                .sendBroadcast(new Intent("volume button open and update infos"));
                        deviceItem.devInfoExt.updateDragUI_Group_Volume();
                    } else if (MC.containsKey("slave_rm")) {
                        String mVolume = MC.get("slave_rm");
                        DebugLog.v("slave_rm", "slave_rm:" + mVolume);
                    } else if (MC.containsKey("slave_add")) {
                        String mVolume = MC.get("slave_add");
                        DebugLog.v("slave_add", "slave_add:" + mVolume);
                    } else if (MC.containsKey("SlaveMask")) {
                        String slaveMask = MC.get("SlaveMask");
                        DeviceItem mDev = MasterDeviceRegistry.getInstance()
                                .findDevice(deviceItem.uuid);
                        if (mDev != null) {
                            {
                                String pMask = "mask";
                                if (slaveMask.equals("0")) {
                                    pMask = "unmask";
                                }
                                mDev.pendMask = pMask;
                            }
                            {
                                String pMask = "mask";
                                if (slaveMask.equals("0")) {
                                    pMask = "unmask";
                                }

                                deviceItem.pendMask = pMask;
                            }
                        }
                        RightFragObservable.getInstance().notifyDeviceAdded();
                    } else if (MC.containsKey("Channel")) {
                        String mChanne = MC.get("Channel");
                        if (deviceItem != null) {
                            int channel = mChanne.equals("0") ? 0 : mChanne.equals("1") ? 1 : 2;
                            deviceItem.devInfoExt.setDlnaChannel(channel);
                        }
                        WAApplication.instance
                                .sendBroadcast(new Intent("volume button open and update infos"));
                    } else if (MC.containsKey("Slave")) {
                        DebugLog.v("ACME-UI", "MC.containsKey(Slave)");
                        String uuid = "";
                        if (MC.containsKey("slaveUUID")) {
                            uuid = MC.get("slaveUUID");
                            if (MC.containsKey("volumechange")) {
                                String volumechange = MC.get("volumechange");
                                String volumechangeTimeStamp = MC.get("volumechangeTimeStamp");
                                if (deviceItem != null) {
                                    DeviceItem dev = SlaveDeviceRegistry.getInstance()
                                            .getDevice(uuid);
                                    if (dev != null) {
                                        DebugLog.v("ACME-UI", "dev != null ");
                                        // The slave's volume is stored with its own change
                                        // timestamp. The group volume refresh runs on this
                                        // device's item, not on the slave's.
                                        dev.devInfoExt.setDlnaCurrentVolume(
                                                Integer.parseInt(volumechange), volumechangeTimeStamp);
                                        WAApplication.instance.sendBroadcast(
                                                new Intent("volume button open and update infos"));
                                        deviceItem.devInfoExt.updateDragUI_Group_Volume();
                                    }
                                }
                            } else if (MC.containsKey("channelchange")) {
                                String channelchange = MC.get("channelchange");
                                String channelchangeTimeStamp = MC.get("channelchangeTimeStamp");
                                if (deviceItem != null) {
                                    DeviceItem dev = SlaveDeviceRegistry.getInstance()
                                            .getDevice(uuid);
                                    if (dev != null) {
                                        // The slave's channel is stored with the timestamp from
                                        // the same event.
                                        dev.devInfoExt.setDlnaCurrentChannle(
                                                Integer.parseInt(channelchange),
                                                channelchangeTimeStamp);
                                        WAApplication.instance.sendBroadcast(
                                                new Intent("volume button open and update infos"));
                                    }
                                }
                            }
                        }
                    } else if (MC.containsKey("DeviceName")) {
                        {
                            String DeviceName = "";
                            if (MC.containsKey("DeviceName")) {
                                DeviceName = MC.get("DeviceName");
                                if (deviceItem != null) {
                                    deviceItem.Name = DeviceName;
                                }
                            }
                            String groupName = "";
                            if (MC.containsKey("GroupName")) {
                                groupName = MC.get("GroupName");
                                if (deviceItem != null) {
                                    deviceItem.groupName = groupName;
                                }
                            }
                        }

                        RightFragObservable.getInstance().notifyDeviceAdded();
                        AlbumInfoNotifier.getInstance().notifyUpdateAlias();
                        WAApplication.instance.sendBroadcast(new Intent("album info update "));
                    } else if (MC.containsKey("NetWorkEnterPairing")) {
                        {
                            if ("START".equals(MC.get("NetWorkEnterPairing"))) {
                                DebugLog.v("ACME-UI", " device enter pairing: " + deviceItem.uuid);
                                WAApplication.serviceManager.removeDevice(deviceItem.uuid);
                                MasterDeviceRegistry.getInstance().removeDeviceByUuid(deviceItem.uuid);
                                RightFragObservable.getInstance().notifyDeviceRemoved();
                            }
                        }

                        // update device list
                        Thread upListT = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The refresh runs on its own thread after a fixed 5-second
                                    // sleep, so the event callback is not blocked.
                                    Thread.sleep(5000);
                                    RightFragObservable.getInstance().notifyDeviceRefresh();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        upListT.start();
                    }else if(MC.containsKey("EQValueNotify")){
                        try {
                            // The value is a JSON string mapped onto EqValue. A parse failure is
                            // caught here and does not affect the other branches.
                            EqValue notify= GsonUtils.fromJson(MC.get("EQValueNotify"),EqValue.class);
                            EqualiserManager.getInstance().dispatchEqValue(deviceItem,notify);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Catches every parsing error in this event, including NumberFormatException
                    // from volume or channel parsing, so one bad event does not end delivery.
                    e.printStackTrace();
                }
            }

            @Override
            protected void ended(org.teleal.cling.model.gena.GENASubscription subscription, CancelReason reason,
                             UpnpResponse responseStatus) {
                DebugLog.logError("subscription",
                        "AVTransport:Subscription:ended:" + subscription.getSubscriptionId());
            }

            @Override
            protected void failed(org.teleal.cling.model.gena.GENASubscription subscription, UpnpResponse responseStatus,
                             Exception exception, String defaultMsg) {
                // Logs the failure, increments the counter and resubscribes at once; the limit
                // check at the top of the method ends the loop.
                DebugLog.logError("subscription",
                        "RenderingControl Subscription failed  :" + deviceItem.ssidName);
                renderRetries++;
                subscribeRenderingControl();
            }

            @Override
            protected void eventsMissed(org.teleal.cling.model.gena.GENASubscription subscription, int numberOfMissedEvents) {
                DebugLog.logError("subscription",
                        "RenderingControl:Subscription:missed:" + subscription.getSubscriptionId());
            }

        };

        AndroidUpnpService androidUpnpService = WAApplication.instance.upnpService;
        if (androidUpnpService != null) {
            androidUpnpService.getControlPoint().execute(bh);
        }

    }

    // ── Service lookup helpers ──────────────────────────────────

    private Device refreshDevice() {
        // Replaces the cached device on every call. When the holder has no device for this uuid,
        // the field becomes null and the callers' null checks take effect.
        device = DeviceListHolder.getInstance().findDevice(deviceItem.uuid);
        return device;
    }

    public void sendCommand(String cmd, DeviceStatusCallback callback) {
        // Passes the command string to ModeCommands.userLogin with a freshly resolved device.
        // Unlike the transport commands, nothing here catches exceptions, so they reach the
        // caller.
        ModeCommands.userLogin(refreshDevice(), cmd, callback);
    }

    /**
     * Helper for looking up well-known UPnP services from a {@link Device}.
     */
    public static class ServiceLookup {

        /**
         * Finds the service by UDA service type, while the subscriptions above use service ids.
         * The device must be non-null.
         */
        public static Service getAvTransportService(Device device) {
            return device.findService(new UDAServiceType("AVTransport"));
        }

        public static Service getRenderingControlService(Device device) {
            return device.findService(new UDAServiceType("RenderingControl"));
        }

        /**
         * The PlayQueue service has no UDA type, so it is found by its full vendor service id.
         */
        public static Service getPlayQueueService(Device device) {
            return device.findService(ServiceId.valueOf("urn:wiimu-com:serviceId:PlayQueue"));
        }
    }

    // ========================================================================
    // Status queries
    // ========================================================================

    /**
     * Query device status and store every reported value on the device.
     */
    public void refreshPlayStatus(DeviceStatusCallback callback) {
        // Fetches extended status. The caller's callback gets the raw map first, before parsing,
        // so it still sees the reply if parsing later fails. Required keys are read with toString;
        // a missing one throws, the exception is caught, and no devInfoExt field is written.
        // Optional keys get defaults: TimeStamp "0", PlayMedium "", InternetAccess "1",
        // BatteryFlag and BatteryPercent "0", and VerUpdateFlag "0".
        try {
            StatusQueries.getInfoEx(refreshDevice(), new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map r) {
                    if (callback != null) {
                        callback.onSuccess(r);
                    }
                    try {
                        String CurrentTransportState = r.get("CurrentTransportState").toString();
                        String TrackDuration = r.get("TrackDuration").toString();
                        String TrackMetaData = r.get("TrackMetaData").toString();
                        String TrackURI = r.get("TrackURI").toString();
                        String RelTime = r.get("RelTime").toString();
                        String LoopMode = r.get("LoopMode").toString();
                        String CurrentVolume = r.get("CurrentVolume").toString();
                        String TimeStamp = "0";
                        if (r.containsKey("TimeStamp")) {
                            TimeStamp = r.get("TimeStamp").toString();
                        }
                        // A SubNum below 2 makes the pooled session for this uuid subscribe again;
                        // a new session is created and registered first if the pool has none. For
                        // example, SubNum "1" resubscribes and "2" does not. This runs before the
                        // later required keys are read, so it can happen even when the rest of the
                        // reply fails to parse.
                        if (r.containsKey("SubNum")) {
                            int subNum = Integer.parseInt(r.get("SubNum").toString());
                            if (subNum < subNumLimit) {
                                if (deviceItem != null) {
                                    DeviceSessionPool mgr = DeviceSessionPool.getInstance();
                                    DlnaDeviceSession session = mgr.getSession(deviceItem.uuid);
                                    if (session == null) {
                                        session = new DlnaDeviceSession(deviceItem);
                                        mgr.addSession(deviceItem.uuid, session);
                                    }
                                    session.subscribeAll();
                                    // The stored volume timestamp is reset to "0" after
                                    // resubscribing.
                                    deviceItem.devInfoExt.setTimeStamp("0");
                                }
                            }
                        }
                        String CurrentChannel = r.get("CurrentChannel").toString();
                        String SlaveList = r.get("SlaveList").toString();
                        String TrackSource = r.get("TrackSource").toString();
                        String PlayMedium = "";
                        if (r.containsKey("PlayMedium")) {
                            PlayMedium = r.get("PlayMedium").toString();
                        }
                        String InternetAccess = "1";
                        if (r.containsKey("InternetAccess")) {
                            InternetAccess = r.get("InternetAccess").toString();
                        }
                        String bfa = "0";
                        if (r.containsKey("BatteryFlag")) {
                            bfa = r.get("BatteryFlag").toString();
                        }
                        String bpc = "0";
                        if (r.containsKey("BatteryPercent")) {
                            bpc = r.get("BatteryPercent").toString();
                        }
                        String VerUpdate = "0";
                        if (r.containsKey("VerUpdateFlag")) {
                            VerUpdate = r.get("VerUpdateFlag").toString();
                        }
                        // When the app-level firmware flag is on and the device reports "1", the
                        // item is queued with FirmwareChecker.
                        if (AppConfig.appFirmwareUpdate && VerUpdate.equals("1")) {
                            FirmwareChecker.getInstance();
                            FirmwareChecker.addToQueue(deviceItem);
                        }

                        if (deviceItem != null) {
                            DeviceInfoExt devInfoExt = deviceItem.devInfoExt;
                            final int internet = Integer.parseInt(InternetAccess);
                            long current = System.currentTimeMillis();
                            // The internet flag is applied only after the grace period that
                            // started at construction. Earlier replies are parsed but leave it
                            // unchanged.
                            if (current - startTime > timeoutMillis) {
                                deviceItem.devStatus.setInternet(internet);
                            }
                            devInfoExt.setDlnaTrackSource(TrackSource);
                            devInfoExt.setDlnaPlayMedium(PlayMedium);
                            devInfoExt.setDlnaTrackURI(TrackURI);
                            devInfoExt.setDlnaPlayStatus(CurrentTransportState);
                            // Unlike queryStatus, this method does not branch on upnp_version: the
                            // volume always goes in with a timestamp, and play mode and channel
                            // are written on every reply.
                            devInfoExt.setDlnaCurrentVolume(Integer.parseInt(CurrentVolume), TimeStamp);
                            devInfoExt.setDlnaPlayMode(Integer.parseInt(LoopMode));
                            devInfoExt.setDlnaTickTime(org.teleal.cling.model.ModelUtil.fromTimeString(RelTime));
                            devInfoExt.setDlnaTotalTime(org.teleal.cling.model.ModelUtil.fromTimeString(TrackDuration));
                            devInfoExt.setDlnaSlaveList(SlaveList);
                            devInfoExt.setDlnaTrackMetaData(TrackMetaData);
                            devInfoExt.setDlnaChannel(Integer.parseInt(CurrentChannel));
                            // BatteryFlag and BatteryPercent are parsed as integers; if the keys
                            // were absent, both are 0.
                            devInfoExt.setBatteryPercent(Integer.parseInt(bfa), Integer.parseInt(bpc));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable r) {
                    if (callback != null) {
                        callback.onFailure(r);
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * Query device status with a callback; used by the polling timer.
     */
    public void queryStatus(DeviceStatusCallback callback) {
        // The polling variant of refreshPlayStatus, with the same required and optional keys and
        // the same resubscription rule. It adds the pending-refresh record and the version-info
        // refetch, and it splits how values are stored by the device's upnp_version.
        try {
            StatusQueries.getInfoEx(refreshDevice(), new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map r) {
                    if (callback != null) {
                        callback.onSuccess(r);
                    }
                    // Runs before parsing, so the uuid is recorded in stringCache even when the
                    // reply turns out to be malformed.
                    if (WAApplication.pendingRefresh) {
                        WAApplication.stringCache.put(deviceItem.uuid, deviceItem.uuid);
                    }
                    try {
                        //CurrentTransportState,TrackDuration,TrackMetaData,TrackURI,RelTime
                        //,LoopMode,CurrentVolume,TimeStamp,CurrentChannel,SlaveList,TrackSource ,PlayMedium,TimeStamp
                        String CurrentTransportState = r.get("CurrentTransportState").toString();
                        String TrackDuration = r.get("TrackDuration").toString();
                        String TrackMetaData = r.get("TrackMetaData").toString();
                        String TrackURI = r.get("TrackURI").toString();

                        String RelTime = r.get("RelTime").toString();

                        String LoopMode = r.get("LoopMode").toString();

                        String CurrentVolume = r.get("CurrentVolume").toString();
                        String TimeStamp = "0";
                        if (r.containsKey("TimeStamp")) {
                            TimeStamp = r.get("TimeStamp").toString();
                        }
                        if (r.containsKey("SubNum")) {
                            int subNum = Integer.parseInt(r.get("SubNum").toString());
                            if (subNum < subNumLimit) {
                                if (deviceItem != null) {
                                    DeviceSessionPool mgr = DeviceSessionPool.getInstance();
                                    DlnaDeviceSession session = mgr.getSession(deviceItem.uuid);
                                    if (session == null) {
                                        session = new DlnaDeviceSession(deviceItem);
                                        mgr.addSession(deviceItem.uuid, session);
                                    }
                                    session.subscribeAll();
                                    deviceItem.devInfoExt.setTimeStamp("0");
                                }

                            }
                        }
                        String CurrentChannel = r.get("CurrentChannel").toString();
                        String SlaveList = r.get("SlaveList").toString();

                        String TrackSource = r.get("TrackSource").toString();
                        String PlayMedium = "";
                        if (r.containsKey("PlayMedium")) {
                            PlayMedium = r.get("PlayMedium").toString();
                        }
                        String InternetAccess = "1";
                        if (r.containsKey("InternetAccess")) {
                            InternetAccess = r.get("InternetAccess").toString();
                        }
                        String bfa = "0";
                        if (r.containsKey("BatteryFlag")) {
                            bfa = r.get("BatteryFlag").toString();
                        }
                        String bpc = "0";
                        if (r.containsKey("BatteryPercent")) {
                            bpc = r.get("BatteryPercent").toString();
                        }
                        String VerUpdate = "0";
                        if (r.containsKey("VerUpdateFlag")) {
                            VerUpdate = r.get("VerUpdateFlag").toString();
                        }
                        if (AppConfig.appFirmwareUpdate && VerUpdate.equals("1")) {
                            FirmwareChecker.getInstance();
                            FirmwareChecker.addToQueue(deviceItem);
                        }

                        if (deviceItem != null) {
                            // The update flag is stored on every reply. When it is "1" and the
                            // known new version is empty or starts with "0", a device-info query
                            // is started. Its Status JSON then replaces devStatus as a whole.
                            deviceItem.devStatus.VersionUpdate = VerUpdate;
                            if (VerUpdate.equals("1")
                                    && (StringUtils.isEmpty(deviceItem.devStatus.NewVer)
                                    || deviceItem.devStatus.NewVer.startsWith("0"))) {
                                // The query runs asynchronously; the code below still reads the
                                // devStatus that was current when this reply arrived.
                                queryDeviceInfo(refreshDevice(), new DeviceStatusCallback() {
                                    @Override
                                    public void onSuccess(Map r) {
                                        if (r.containsKey("Status")) {
                                            DeviceProperty putS = DeviceProperty.withJsonConvert(r.get("Status")
                                                    .toString());
                                            deviceItem.devStatus = putS;
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable r) {
                                    }
                                });
                            }

                            ConsoleLog.log(" DD   "+deviceItem.Name+"  ==  "+deviceItem.devStatus.hasNewVersion());
                            DeviceInfoExt devInfoExt = deviceItem.devInfoExt;
                            final int internet = Integer.parseInt(InternetAccess);
                            long current = System.currentTimeMillis();
                            if (current - startTime > timeoutMillis) {
                                deviceItem.devStatus.setInternet(internet);
                            }
                            // upnp_version decides how values are stored: below 1000 the volume
                            // has no timestamp and every field is written on every poll; at 1000
                            // or above the volume carries TimeStamp and the channel is taken only
                            // once.
                            int upnp = Integer.parseInt(deviceItem.devStatus.upnp_version);
                            if (upnp < 1000) {
                                devInfoExt.setDlnaTrackSource(TrackSource);
                                devInfoExt.setDlnaPlayMedium(PlayMedium);
                                devInfoExt.setDlnaTrackURI(TrackURI);
                                devInfoExt.setDlnaPlayStatus(CurrentTransportState);
                                devInfoExt.setDlnaCurrentVolume(Integer.parseInt(CurrentVolume));
                                DebugLog.v("ACME-UI","GetInfoEx upnp_version<1000");
                                devInfoExt.setDlnaPlayMode(Integer.parseInt(LoopMode));
                                devInfoExt.setDlnaTickTime(org.teleal.cling.model.ModelUtil.fromTimeString(RelTime));
                                devInfoExt.setDlnaTotalTime(org.teleal.cling.model.ModelUtil.fromTimeString(TrackDuration));
                                devInfoExt.setDlnaSlaveList(SlaveList);
                                devInfoExt.setDlnaTrackMetaData(TrackMetaData);
                                devInfoExt.setDlnaChannel(Integer.parseInt(CurrentChannel));
                                devInfoExt.setBatteryPercent(Integer.parseInt(bfa), Integer.parseInt(bpc));

                            } else if (upnp >= 1000) {
                                // In this branch TrackURI and play mode are written on every
                                // reply, and the channel only in the block below.
                                devInfoExt.setDlnaTrackURI(TrackURI);
                                devInfoExt.setDlnaPlayMode(Integer.parseInt(LoopMode));
                                devInfoExt.setDlnaTrackSource(TrackSource);
                                devInfoExt.setDlnaPlayMedium(PlayMedium);
                                devInfoExt.setDlnaTrackURI(TrackURI);
                                devInfoExt.setDlnaPlayStatus(CurrentTransportState);
                                devInfoExt.setDlnaSlaveList(SlaveList);
                                devInfoExt.setBatteryPercent(Integer.parseInt(bfa), Integer.parseInt(bpc));
                                devInfoExt.setDlnaTickTime(org.teleal.cling.model.ModelUtil.fromTimeString(RelTime));
                                devInfoExt.setDlnaTotalTime(org.teleal.cling.model.ModelUtil.fromTimeString(TrackDuration));
                                devInfoExt.setDlnaTrackMetaData(TrackMetaData);
                                devInfoExt.setDlnaCurrentVolume(Integer.parseInt(CurrentVolume), TimeStamp);
                                // Play mode and channel are only taken from the first status reply
                                if (firstUpdate) {
                                    // firstUpdate belongs to this session and is never reset here.
                                    // After the first reply, channel values come from
                                    // RenderingControl events or from refreshPlayStatus.
                                    firstUpdate = false;
                                    devInfoExt.setDlnaPlayMode(Integer.parseInt(LoopMode));
                                    devInfoExt.setDlnaChannel(Integer.parseInt(CurrentChannel));
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable r) {
                    if (callback != null) {
                        callback.onFailure(r);
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * Fetches media info and writes only the keys the reply contains. CurrentURIMetaData is stored
     * as the track metadata, and failures are ignored.
     */
    public void refreshTrackInfo() {
        try {
            StatusQueries.getMediaInfo(refreshDevice(), new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map r) {
                    if (deviceItem == null) {
                        return;
                    }
                    DeviceInfoExt devInfoExt = deviceItem.devInfoExt;
                    if (r.containsKey("TrackSource")) {
                        String trackSource = r.get("TrackSource").toString();
                        devInfoExt.setDlnaTrackSource(trackSource);
                    }
                    if (r.containsKey("CurrentURI")) {
                        String currentTrackURI = r.get("CurrentURI").toString();
                        devInfoExt.setDlnaTrackURI(currentTrackURI);
                        DebugLog.logInfo("ACME-UI", "CurrentTrackURI:" + currentTrackURI);
                    }
                    if (r.containsKey("PlayMedium")) {
                        String playMedium = r.get("PlayMedium").toString();
                        devInfoExt.setDlnaPlayMedium(playMedium);
                    }
                    if (r.containsKey("CurrentURIMetaData")) {
                        String trackProvider = r.get("CurrentURIMetaData").toString();
                        devInfoExt.setDlnaTrackMetaData(trackProvider);
                    }
                }

                @Override
                public void onFailure(Throwable r) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Sends the next-track command through StatusQueries.next. On success the tick position
     * restarts at 0 unless isAlexaOrPandora reports true, in which case the device keeps its own
     * position.
     */
    public void resetTickTime() {
        try {
            StatusQueries.next(refreshDevice(), new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map r) {
                    // Reset the tick time unless the source is alexa/pandora.
                    if (deviceItem != null && !deviceItem.devInfoExt.isAlexaOrPandora()) {
                        deviceItem.devInfoExt.setDlnaTickTime(0);
                    }
                    onStatusUpdated();
                }

                @Override
                public void onFailure(Throwable r) {
                }
            });
        } catch (Exception e) {
        }
    }

    public void setSubscriptionController(UartSocketThread controller) {
        this.subscriptionController = controller;
    }

    /**
     * Cancel timers and clean up resources.
     */
    public void release() {
        // stopped is set first, so a timer task that has already fired returns early. It is never
        // cleared here, so tasks scheduled by a later startPolling call also return at once.
        stopped = true;
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
        }
        if (subscriptionController != null) {
            // The controller is closed but its reference is kept, so getSubscriptionController
            // still returns it after release.
            subscriptionController.closeSocket();
        }
    }

    private void onStatusUpdated() {
    }

    // ========================================================================
    // Transport commands
    // ========================================================================

    public void play() {
        try {
            StatusQueries.play(refreshDevice(), new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map r) {
                }

                @Override
                public void onFailure(Throwable r) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Sends pause with a freshly resolved device. The reply and any exception are ignored.
     */
    public void pause() {
        try {
            StatusQueries.pause(refreshDevice(), new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map r) {
                }

                @Override
                public void onFailure(Throwable r) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Sends previous-track. On success the tick position is reset exactly as in resetTickTime.
     */
    public void previous() {
        try {
            StatusQueries.previous(refreshDevice(), new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map r) {
                    if (deviceItem != null && !deviceItem.devInfoExt.isAlexaOrPandora()) {
                        deviceItem.devInfoExt.setDlnaTickTime(0);
                    }
                    onStatusUpdated();
                }

                @Override
                public void onFailure(Throwable r) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Seek the device to the given second offset.
     *
     * @param second playback offset in seconds
     */
    public void seekTo(int second) {
        // Converts seconds to HH:MM:SS for the seek request. Example: 3725 gives hh = 1, leaving
        // 125; mm = 2, leaving 5; ss = 5; so the target is "01:02:05". %02d pads to at least two
        // digits, so 100 hours or more produce longer hour fields.
        try {
            String sh = "";
            int temp = second;
            int hh = temp / 3600;
            temp -= hh * 3600;
            int mm = temp / 60;
            temp -= mm * 60;
            int ss = temp;
            sh = String.format("%02d:%02d:%02d", hh, mm, ss);

            StatusQueries.seek(sh, refreshDevice(), new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map r) {
                }

                @Override
                public void onFailure(Throwable r) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Sends StatusQueries.backForward. The success handler changes no state.
     */
    public void rewind() {
        try {
            StatusQueries.backForward(refreshDevice(), new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map r) {
                    DeviceItem item = deviceItem;
                }

                @Override
                public void onFailure(Throwable r) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Sends StatusQueries.seekForward; the reply is ignored, as in rewind.
     */
    public void fastForward() {
        try {
            StatusQueries.seekForward(refreshDevice(), new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map r) {
                    DeviceItem item = deviceItem;
                }

                @Override
                public void onFailure(Throwable r) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Sets the output channel through RenderingControl. Stored channel values change only when a
     * later event or status reply reports them.
     */
    public void setRemoteChannel(int value) {
        try {
            DeviceCommands.setChannel(value, refreshDevice(), new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map r) {
                }

                @Override
                public void onFailure(Throwable r) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Sets the queue loop mode. The stored play mode changes only when a later event or status
     * reply reports it.
     */
    public void setPlayMode(final int option) {
        try {
            ModeCommands.setQueueLoopMode(option, refreshDevice(), new DeviceStatusCallback() {
                @Override
                public void onSuccess(Map r) {
                }

                @Override
                public void onFailure(Throwable r) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Start the status polling timer and the timer that advances the play position.
     */
    public void startPolling() {
        // The timer is reused if it exists, so each call schedules another status task on it;
        // calling startPolling twice polls twice per interval.
        if (statusTimer == null) {
            statusTimer = new Timer();
        }
        // Fixed-rate polling with no initial delay, every 5000 ms.
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                if (deviceItem == null) {
                    return;
                }
                // Polling runs only while launchCount is 0, 1 or 2 and the app is in the
                // foreground.
                int launchCount = WAApplication.launchCount;
                if (launchCount == 2 || launchCount == 1 || launchCount == 0) {
                    DeviceInfoExt info = deviceItem.devInfoExt;
                    if (!WAApplication.instance.isAppInForeground()) {
                        return;
                    }
                    // A master is always polled. A slave is polled only when the network is online
                    // and its pendMask is "mask".
                    if (deviceItem.pendSlave.equals("master")) {
                        queryStatus(null);
                    } else if (deviceItem.pendSlave.equals("slave")
                            && !WAApplication.instance.isNetworkOffline
                            && deviceItem.pendMask.equals("mask")) {
                        queryStatus(null);
                    }
                }
            }
        }, 0, POLL_INTERVAL_MS);

        if (tickTimer == null) {
            tickTimer = new Timer();
        }
        // Fixed-rate local clock with no initial delay, every 1000 ms, so the shown position
        // advances between status replies.
        tickTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if (stopped) {
                    return;

                }
                // Only the device whose uuid matches WAApplication.instance.title is advanced.
                // deviceItem is dereferenced here without the null check the status task has.
                if (deviceItem.uuid.equals(WAApplication.instance.title)) {
                    DeviceInfoExt info = deviceItem.devInfoExt;
                    if (!WAApplication.instance.isAppInForeground()) {
                        return;
                    }
                    // Synthesize the onscreen tick time
                    if (info.getDlnaTickTime() < info.getDlnaTotalTime()) {
                        if (info.getDlnaPlayStatus().equals("PLAYING")) {
                            info.setDlnaTickTimeByAuto(info.getDlnaTickTime() + 1);
                        }
                    }
                }
            }
        }, 0, TICK_INTERVAL_MS);
    }

    public UartSocketThread getSubscriptionController() {
        return subscriptionController;
    }

    /**
     * Set only by release and read by both timer tasks so that pending runs become no-ops.
     */
    private boolean stopped = false;

    public void markPending() {
        this.pendingState = 2;
    }

    private volatile int pendingCount = 0;
    private volatile int pendingState = 0;

    /**
     * Adds 2 only while the count is below 2. From 0 the count becomes 2 and stays there; from 1
     * it becomes 3.
     */
    public void incrementPending() {
        if (pendingCount < 2) {
            pendingCount += 2;
        }
    }
}
