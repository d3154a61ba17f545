/*
 * Holds a shared map of pending device UUIDs. When doTask runs, it asks each of those devices for
 * its extended status, its debug info and its slave list. The map is public and static, so other
 * code fills it, and only its keys are read here.
 */
package com.galsaza.service;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.galsaza.action.DeviceQueries;
import com.galsaza.action.log.debug.DebugLog;

public class DeviceDebugLogManager {

	private static DeviceDebugLogManager instance = new DeviceDebugLogManager();

	public static void doTask() {
		DebugLog.logTagged("MARSHALL-UI", "DeviceDebugLogManager doTask");
		Iterator<Map.Entry<String, String>> iter = pendingDevices.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String devUUID = entry.getKey();
			DeviceQueries.getStatusEx(devUUID, false, null);
			DeviceQueries.getDebugInfo(devUUID, false, null);
			DeviceQueries.getSlaveList(devUUID, null);
		}
	}

	public static DeviceDebugLogManager getInstance() {
		return instance;
	}

	public static ConcurrentHashMap<String, String> pendingDevices = new ConcurrentHashMap<>();
}
