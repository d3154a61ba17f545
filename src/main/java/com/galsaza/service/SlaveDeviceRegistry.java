/*
 * Singleton holding slave speakers in an insertion-ordered map keyed by UUID, guarded by a
 * ReentrantLock. addDevice and removeDevice notify RightFragObservable after releasing the lock,
 * while clear notifies no one. Lookups use exact key equality or equality of the device's Router
 * field.
 */
package com.galsaza.service;

import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SlaveDeviceRegistry {

	private static SlaveDeviceRegistry instance = new SlaveDeviceRegistry();

	private LinkedHashMap<String, DeviceItem> devices = new LinkedHashMap<String, DeviceItem>();

	private ReentrantLock lock = new ReentrantLock();

	private SlaveDeviceRegistry() {

	}

	public static SlaveDeviceRegistry getInstance() {
		return instance;
	}

	public void unlock() {
		lock.unlock();
	}

	/**
	 * Unlike the master registry, this applies no null or "master" filter; an existing key is
	 * replaced, and observers are notified either way.
	 */
	public void addDevice(String uuid, DeviceItem dev) {
		lock.lock();
		DebugLog.logTagged("UPNP-SEARCH", "-> add slave into upnpDevices  " + dev.ssidName + ", uuid-> " + uuid);
		try {
			devices.put(uuid, dev);
		} finally {
			lock.unlock();
		}
		RightFragObservable.getInstance().notifySlaveAdded();
	}

	public void clear() {
		lock.lock();
		try {
			devices.clear();
		} finally {
			lock.unlock();
		}
	}

	public List<DeviceItem> getDevicesByRouter(String router) {
		List<DeviceItem> items = new ArrayList<DeviceItem>();
		lock.lock();
		for (DeviceItem item : devices.values()) {
			// Exact equals on the stored device's Router against the argument.
			if (item.Router.equals(router))
				items.add(item);
		}
		lock.unlock();
		return items;
	}

	public DeviceItem getDevice(String deviceUUID) {
		lock.lock();
		DeviceItem ret = devices.get(deviceUUID);
		lock.unlock();
		return ret;
	}

	/**
	 * Returns the map's live values view rather than a copy, and the lock is released before the
	 * caller reads it.
	 */
	public Collection<DeviceItem> getDevices() {
		lock.lock();
		try {
			return devices.values();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Must be paired with unlock(); reentrant, so the other methods still work while it is held.
	 */
	public void lock() {
		lock.lock();
	}

	public void removeDevice(String uuid) {
		lock.lock();
		try {
			if (devices.containsKey(uuid)) {
				devices.remove(uuid);
				DebugLog.logTagged("UPNP-SEARCH", "remove slave into upnpDevices  , uuid-> " + uuid);
			}
		} finally {
			lock.unlock();
		}
		// Notifies even when the uuid was not present.
		RightFragObservable.getInstance().notifySlaveRemoved();
	}
}
