/*
 * Keeps the master speakers found on the network in an insertion-ordered map keyed by UUID,
 * guarded by one ReentrantLock, and mirrors each UUID's IP address in a static concurrent map.
 * Devices enter through addDevice or putDevice only when pendSlave contains "master"; addDevice
 * also notifies RightFragObservable and may start an asynchronous access-pin check. A background
 * thread, started by the singleton's constructor, checks every 8 seconds whether any stored device
 * reports DLNA status "PLAYING" and pushes the result to the slide menu model and to
 * PlayStateNotifier. Lookups match by exact IP, normalized MAC or loose UUID containment.
 */
package com.galsaza.service;

import android.text.TextUtils;

import com.galsaza.action.DeviceController;
import com.galsaza.action.log.debug.DebugLog;
import config.AppConfig;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.e.PlayStateNotifier;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class MasterDeviceRegistry {

    /**
     * Created eagerly when the class loads, so the play-status thread starts as soon as the
     * registry is first touched.
     */
    private static MasterDeviceRegistry instance = new MasterDeviceRegistry();

    public static boolean pinCheckEnabled = false;

    public static ConcurrentHashMap<String, String> uuidNames = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<String, DeviceItem> devicesByUuid = new ConcurrentHashMap<>();

    /**
     * Written by addDevice and putDevice and pruned by the remove methods while they hold the
     * lock, but as a ConcurrentHashMap it can be read without the lock.
     */
    public static ConcurrentHashMap<String, String> uuidToIp = new ConcurrentHashMap<>();

    private PlayStatusThread statusThread = null;

    /**
     * Insertion order decides iteration order, so every lookup returns the earliest-added match;
     * putting an existing key replaces the value without moving it. The map is not thread-safe by
     * itself, so every access goes through lock.
     */
    private LinkedHashMap<String, DeviceItem> devices = new LinkedHashMap<String, DeviceItem>();

    /**
     * Reentrant, so a thread holding it through the public lock() can still call the other methods
     * here without deadlocking.
     */
    private ReentrantLock lock = new ReentrantLock();

    private static class PlayStatusThread extends Thread {
        private volatile boolean running = true;
        /**
         * Same map instance as the registry's own, so reads must take instance.lock.
         */
        private LinkedHashMap<String, DeviceItem> devices = null;

        public PlayStatusThread(LinkedHashMap<String, DeviceItem> devices) {
            this.devices = devices;
        }

        private void updatePlayingState() {
            boolean playing = false;
            DeviceItem[] items;
            instance.lock.lock();
            try {
                // Copies the values while locked so the scan and the notifications run without
                // holding the lock; a device added meanwhile is seen on the next cycle.
                items = devices.values().toArray(new DeviceItem[0]);
            } finally {
                instance.lock.unlock();
            }
            for (DeviceItem item : items) {
                if (item == null) continue;
                // A device with no status yet counts as not playing.
                if (item.devInfoExt.getDlnaPlayStatus() == null) continue;

                // One playing device is enough: with statuses STOPPED, null and PLAYING, the
                // result is true. With no devices the result is false, so notifyPauseAll is sent
                // every cycle.
                if (item.devInfoExt.getDlnaPlayStatus().equals("PLAYING")) {
                    playing = true;
                    break;
                }
            }
            MenuSlideManager.getInstance().getSlideModel().setPlaying(playing);
            if (playing) {
                PlayStateNotifier.getInstance().notifyPlayAll();
            } else {
                PlayStateNotifier.getInstance().notifyPauseAll();
            }
        }

        public void stopRunning() {
            // volatile makes the flag visible to the loop, which still finishes its current sleep
            // and runs one more update before it exits.
            running = false;
        }

        @Override
        public void run() {
            super.run();
            while (running) {
                try {
                    // An interrupt does not end the loop; it only cuts the wait short and triggers
                    // an early update.
                    Thread.sleep(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                updatePlayingState();
            }
        }
    }

    private MasterDeviceRegistry() {
        // Always null at this point, and there is only one instance, so one thread is started.
        if (statusThread == null) {
            statusThread = new PlayStatusThread(devices);
            statusThread.start();
        }
    }

    private void checkAccessPin(final DeviceItem deviceItem) {
        // The request is asynchronous, so checkAccessPin is updated later on the callback's
        // thread: false on failure, true only for HTTP 200, false for other codes such as 401.
        DeviceController.getDeviceStatus(deviceItem, new EmptyCallback() {
            @Override
            public void onFailure(Exception exception) {
                DebugLog.logInfo("Device", "checkAccessPin:onFailure:e= " + exception);
                deviceItem.checkAccessPin = false;
            }

            @Override
            public void onSuccess(Object o) {
                final HttpResult httpResult = (HttpResult) o;
                DebugLog.logInfo("Device", "checkAccessPin: onSuccess " + httpResult.code);
                deviceItem.checkAccessPin = (httpResult.code == 200);
            }
        });
    }

    public static MasterDeviceRegistry getInstance() {
        return instance;
    }

    public void addDevice(String uuid, DeviceItem dev) {
        if (dev == null) return;
        if (!dev.pendSlave.contains("master")) return;

        lock.lock();
        try {
            DebugLog.logTagged("UPNP-SEARCH", "-> add into upnpDevices  " + dev.ssidName + ", uuid-> " + uuid);
            // devices is keyed by the uuid argument, while uuidToIp is keyed by the device's own
            // uuid field.
            devices.put(uuid, dev);
            uuidToIp.put(dev.uuid, dev.IP);
        } finally {
            lock.unlock();
        }
        // Fires after the lock is released.
        RightFragObservable.getInstance().notifyDeviceAdded();

        if (AppConfig.accessPinCheckEnabled) {
            // check access pin
            checkAccessPin(dev);
        }
    }

    /**
     * Only empties devices; uuidToIp is kept and no observer is notified.
     */
    public void clear() {
        lock.lock();
        try {
            devices.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Strips every "uuid:" and "-" but keeps case: "uuid:AB12-CD34" becomes "AB12CD34". Null or
     * empty input gives "".
     */
    public String normalizeUuid(String uuid) {
        if (StringUtils.isEmpty(uuid)) return "";
        String ret = uuid;
        if (uuid.contains("uuid:")) {
            ret = uuid.replaceAll("uuid:", "");
        }
        if (ret.contains("-")) {
            ret = ret.replaceAll("-", "");
        }
        return ret;
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    public List<DeviceItem> getDevices() {
        lock.lock();
        List<DeviceItem> ret = new ArrayList<>();
        ret.addAll(devices.values());
        lock.unlock();
        return ret;
    }

    public int size() {
        lock.lock();
        try {
            return devices.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Exact string match on IP; returns the first match in insertion order, or null for an empty
     * ip or no match.
     */
    public DeviceItem getDeviceByIp(String ip) {
        if (TextUtils.isEmpty(ip)) return null;
        DeviceItem ret = null;
        lock();
        for (Map.Entry<String, DeviceItem> dev : devices.entrySet()) {
            DeviceItem item = dev.getValue();
            DebugLog.logTagged("MARSHALL-UI", "itemIP "+item.IP + ", ip:" + ip);
            if (TextUtils.equals(item.IP, ip)) {
                ret = item;
                break;
            }
        }

        unlock();
        return ret;
    }

    /**
     * Both sides are normalized to colons and upper case, so "aa-bb-cc-dd-ee-ff" matches
     * "AA:BB:CC:DD:EE:FF". Devices without a status or MAC are skipped.
     */
    public DeviceItem getDeviceByMac(String mac) {
        if (TextUtils.isEmpty(mac)) return null;
        DeviceItem ret = null;
        lock();
        for (Map.Entry<String, DeviceItem> dev : devices.entrySet()) {
            DeviceItem item = dev.getValue();
            DeviceProperty devStatus = item.devStatus;
            if (devStatus == null || TextUtils.isEmpty(item.devStatus.mac)) {
                continue;
            }
            String newMac = item.devStatus.mac.replace("-", ":").toUpperCase();
            if (newMac.equals(mac.replace("-", ":").toUpperCase())) {
                ret = item;
                break;
            }
        }

        unlock();
        return ret;
    }

    /**
     * Rewrites the argument to the first key that uuidMatches accepts, then reads by that key. For
     * example "uuid:1234-abcd" finds key "1234ABCD5678". With no match it falls back to an exact
     * lookup of the original string.
     */
    public DeviceItem findDevice(String deviceUUID) {
        lock.lock();
        for (Map.Entry<String, DeviceItem> item : devices.entrySet()) {
            String key = item.getKey();
            if (uuidMatches(deviceUUID, key)) {
                deviceUUID = key;
                break;
            }
        }
        DeviceItem ret = devices.get(deviceUUID);
        lock.unlock();

        return ret;
    }

    public List<DeviceItem> getMasterDevices() {
        List<DeviceItem> devs = new ArrayList<>();
        lock.lock();
        for (DeviceItem item : devices.values()) {
            // Exact equality, stricter than the contains check at insertion: a device whose
            // pendSlave is "master_x" is stored but not returned here.
            if (item.pendSlave.equals("master")) {
                devs.add(item);
            }
        }
        lock.unlock();
        return devs;
    }

    public boolean containsDevice(DeviceItem t) {
        lock.lock();
        try {
            // Checks by the device's uuid field, so it misses an entry that addDevice stored under
            // a different key string.
            return devices.containsKey(t.uuid);
        } finally {
            lock.unlock();
        }
    }

    public boolean hasDevices() {
        lock.lock();
        try {
            return (devices.size() > 0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Case-insensitive containment in either direction after normalizing, so "ABC" matches
     * "xabcx". False when either side is null or empty.
     */
    public boolean uuidMatches(String uuid1, String uuid2) {
        if (!(StringUtils.isEmpty(uuid1) || StringUtils.isEmpty(uuid2))) {

            String uuid1New = normalizeUuid(uuid1);
            String uuid2New = normalizeUuid(uuid2);
            return uuid1New.toLowerCase().contains(uuid2New.toLowerCase())
                    || uuid2New.toLowerCase().contains(uuid1New.toLowerCase());
        }
        return false;
    }

    /**
     * Must be paired with unlock(). While a caller holds it, the status thread's snapshot and all
     * other methods here wait.
     */
    public void lock() {
        lock.lock();
    }

    /**
     * Removes from both maps and then notifies observers outside the lock; removeDeviceSilently
     * does the same removal without logging or notifying.
     */
    public void removeDeviceByUuid(String uuid) {
        lock.lock();
        try {
            DebugLog.logTagged("UPNP-SEARCH", "-> remove DeviceItemByuuid  " + uuid);
            devices.remove(uuid);
            uuidToIp.remove(uuid);
        } finally {
            lock.unlock();
        }
        RightFragObservable.getInstance().notifyDeviceRemoved();
    }

    public void removeDeviceSilently(String uuid) {
        lock.lock();
        try {
            devices.remove(uuid);
            uuidToIp.remove(uuid);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only clears the running flag; the thread exits after its current sleep, statusThread stays
     * set and no new thread is started.
     */
    public void stopStatusThread() {
        if (statusThread != null) {
            statusThread.stopRunning();
        }
    }

    public void unlock() {
        lock.unlock();
    }

    /**
     * Same filter and storage as addDevice but keyed by item.uuid, with no log, notification or
     * pin check.
     */
    public void putDevice(DeviceItem item) {
        if (item == null) return;
        if (!item.pendSlave.contains("master")) return;

        lock.lock();
        try {
            devices.put(item.uuid, item);
            uuidToIp.put(item.uuid, item.IP);
        } finally {
            lock.unlock();
        }
    }
}
