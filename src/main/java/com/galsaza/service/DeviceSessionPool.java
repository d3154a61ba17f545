/*
 * Keeps one DLNA session per key, in insertion order, behind a single process-wide instance, and
 * every method is synchronized on it. Adding a session starts its polling, and removing or
 * clearing sessions releases them, so the pool owns each session's lifetime from add to removal.
 */
package com.galsaza.service;

import java.util.LinkedHashMap;

public class DeviceSessionPool {
	private static DeviceSessionPool instance = new DeviceSessionPool();
	private DeviceSessionPool() {
		
	}
	
	public static DeviceSessionPool getInstance() {
		return instance;
	}
	
	LinkedHashMap<String, DlnaDeviceSession> sessions = new LinkedHashMap<>();
	
	public synchronized void addSession(String key, DlnaDeviceSession deviceSession) {
		
		// A duplicate key is ignored: the passed session is neither stored nor started.
		if (!sessions.containsKey(key))
		{
			sessions.put(key, deviceSession);
			deviceSession.startPolling();
		}
	}
	
	public synchronized void clearSessions() {
		for (DlnaDeviceSession eachSession : sessions.values())
		{
			eachSession.release();
		}
		
		sessions.clear();
	}
	
	public synchronized DlnaDeviceSession getSession(String key) {
		return sessions.get(key);
	}
	
	public synchronized void removeSession(String key) {
		if (sessions.containsKey(key))
		{
			DlnaDeviceSession deviceSession = sessions.remove(key);
			if (null != deviceSession)
			{
				deviceSession.release();
			}
		}
	}
}
