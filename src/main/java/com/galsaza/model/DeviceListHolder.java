/*
 * Process-wide singleton that keeps two Android list adapters of UPnP devices, one for the main
 * device list and one for a slide menu, plus the selected device and uuid. init must run before
 * any other adapter call, since both adapters start null. Updates replace a device in place or
 * append it, then notify the adapter, and menu changes also tell the menu slide manager. Lookups
 * compare UDNs after stripping the uuid: prefix and dashes, and match when either string contains
 * the other, ignoring case.
 */
package com.galsaza.model;

import android.app.Application;
import android.widget.ArrayAdapter;

import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.utils.StringUtils;

import java.util.concurrent.locks.ReentrantLock;

import org.teleal.cling.model.meta.Device;

public class DeviceListHolder {
	public int selectedIndex  = -1;
	public int mode = 0;
	public int viewMode = 1;
	public Device selectedDevice;
	public String selectedUuid;
	
	/**
	 * Guards both adapters. The synchronized methods take both the object monitor and this lock,
	 * while the others take only the lock.
	 */
	ReentrantLock lock = new ReentrantLock();
	
	private ArrayAdapter<Device> deviceAdapter;
	private ArrayAdapter<Device> menuAdapter;
	
	private static DeviceListHolder INSTANCE = new DeviceListHolder();
	
	private DeviceListHolder() {}
	
	public static DeviceListHolder getInstance(){
		return INSTANCE;
	}

	public synchronized void  updateDevice(Device dmrDevice){
		
		lock.lock();
		try {
			// Removing and reinserting at the same index refreshes an entry already present, by
			// Device equality, without moving it. A device that is not found gets position -1 and
			// is appended.
			int index = deviceAdapter.getPosition(dmrDevice);
			if(index>=0){
				deviceAdapter.remove(dmrDevice);
				deviceAdapter.insert(dmrDevice, index);
			}else{
				deviceAdapter.add(dmrDevice);
			}
			
			deviceAdapter.notifyDataSetChanged();
		} finally {
			lock.unlock();
		}
				
	}
	
	public synchronized void updateMenuDevice(Device device){
		
		lock.lock();
		try {
			int index = menuAdapter.getPosition(device);
			if (index>=0) {
				menuAdapter.remove(device);
				menuAdapter.insert(device, index);
			}else{
				menuAdapter.add(device);
			}
			
			MenuSlideManager.getInstance().notifyMdsChanged();	
			
			menuAdapter.notifyDataSetChanged();
		} finally{
			lock.unlock();
		}
	}
	
	public void	 clearDevices(){
		lock.lock();
		try {
			deviceAdapter.clear();
		} finally{
			lock.unlock();
		}
	}
	
	public void clearMenuDevices(){
		lock.lock();
		try {
			menuAdapter.clear();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Strips the "uuid:" prefix and all dashes from a device uuid.
	 * Returns an empty string when the "uuid:" prefix is missing.
	 * @param uuid
	 * @return
	 */
	public String normalizeUuid(String uuid)
	{
		if (StringUtils.isEmpty(uuid)) {
			return "";
		}
		
		if (uuid.contains("uuid:")) {
			uuid = uuid.replaceAll("uuid:", "");
		}else {
			uuid = "";
		}
		
		if (uuid.contains("-")) {
			uuid = uuid.replaceAll("-", "");
		}
		
		return uuid;
	}
	
	public Device findDevice(String uuid) {
		if (StringUtils.isEmpty(uuid)) {
			return null;
		}
		
		lock.lock();
		if (null == deviceAdapter || deviceAdapter.getCount() == 0) {
			lock.unlock();
			return null;
		}
		try {
			int num = deviceAdapter.getCount();
			for (int i = 0; i < num; i++) {
				Device device = deviceAdapter.getItem(i);
				if (null != device && null != device.getIdentity()) {
					// The first match wins, so a short requested uuid contained in several UDNs
					// returns the earliest one in adapter order.
					boolean isMatch = matchesUuid(device.getIdentity().getUdn().toString(), uuid);
					if (isMatch) {
						return device;
					}
				}
			}
			
		} finally {
			lock.unlock();
		}
		return null;
	}
    public boolean matchesUuid(String udn, String requestedUdn) {
    	
    	if (StringUtils.isEmpty(udn)||StringUtils.isEmpty(requestedUdn)) {
    		return false;
    	}
    	
    	String normalizeUdn = normalizeUuid(udn);
    	String normalizerequestedUdn = normalizeUuid(requestedUdn);
    	if (StringUtils.isEmpty(normalizeUdn) || StringUtils.isEmpty(normalizerequestedUdn)) {
    		return false;
    	}
    	
        // Containment is checked both ways so a partial id still matches. For example, uuid:AB-CD
        // normalizes to ABCD and uuid:abcd-1234 to abcd1234; lowercased, abcd is contained in
        // abcd1234, so the result is true.
        return normalizeUdn.toLowerCase().contains(normalizerequestedUdn.toLowerCase())
      		   || normalizerequestedUdn.toLowerCase().contains(normalizeUdn.toLowerCase());
    }
	
	public Device removeDeviceByUuid(String uuid) {
		lock.lock();
		Device device = null;
		try {
			//查找设备
			for (int i = 0; i < deviceAdapter.getCount(); i++) {
				Device item = deviceAdapter.getItem(i);
				String curUuid = item.getIdentity().getUdn().toString();
				// Unlike findDevice, this needs an exact, case-sensitive match on the raw UDN
				// string, with the prefix and dashes included.
				if (null != curUuid &&curUuid.equals(uuid) ) {
					device = item;
					break;
				}
			}
			//删除设备
			if (null!= device) {
				deviceAdapter.remove(device);
			}
		} finally {
			lock.unlock();
		}
		
		return device;
	}
	
	public synchronized void removeMenuDevice(Device device) {
		
		lock.lock();
		try {
			int index = menuAdapter.getPosition(device);
			if (index>=0) {
				menuAdapter.remove(device);
			}
			
			MenuSlideManager.getInstance().notifyMdsChanged();	
			
			menuAdapter.notifyDataSetChanged();
		} finally{
			lock.unlock();
		}
	
	}
    
		
	public void init(Application app){
		lock.lock();
		try {
			// Calling init again replaces both adapters, dropping every listed device, and clears
			// the selection.
			deviceAdapter = new ArrayAdapter<Device>(app, android.R.layout.simple_list_item_1);
			menuAdapter = new ArrayAdapter<>(app, android.R.layout.simple_list_item_1);
			
			selectedDevice = null;
			selectedUuid = null;
			
		} finally {
			lock.unlock();
		}
		
	}
	

}
