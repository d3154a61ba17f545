/*
 * Reacts to UPnP registry events by keeping the app's device lists in step with the network. An
 * added MediaRenderer is recorded by UUID and IP, and a DeviceInfoFetcher thread then asks it for
 * its status. The reply decides whether it becomes a master, with a fresh DlnaDeviceSession in
 * DeviceSessionPool, and which slaves it lists for SlaveDeviceRegistry. MediaServers, found
 * directly or embedded, go to the menu list. A removed or failed device is taken out of the UPnP
 * registry, the session pool, DeviceListHolder and MasterDeviceRegistry, and the UI observable is
 * notified.
 */
package com.galsaza.service;

import android.app.Application;
import android.content.Intent;

import com.k.e.mcu.McuMessageHandler;
import com.app.socket.UartSocketThread;
import com.galsaza.action.DeviceController;
import com.galsaza.action.DeviceGroupActions;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceListHolder;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.service.callback.DeviceStatusCallback;
import com.galsaza.service.ipscan.util.IpScanHelper;
import com.galsaza.utils.LocationUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpResult;
import com.galsaza.view.pagesmsccontent.MenuContentRightFragment;

import config.AppConfig;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public class UpnpBrowseRegistryListener extends DefaultRegistryListener {
	/**
	 * Serializes removeDevice, which is reached from registry callbacks, fetcher threads and
	 * removeDuplicateDevice.
	 */
	private ReentrantLock lock = new ReentrantLock();

	public UpnpBrowseRegistryListener(Application app) {

	}

	/**
	 * Only LocalDevice and RemoteDevice instances are removed; any other type is left in place.
	 * Callers must check that serviceController is non-null, because it is dereferenced before the
	 * registry null check. Exceptions from removal are printed and swallowed.
	 */
	private void removeFromRegistry(Device aDevice) {
		UpnpConnector serviceController = WAApplication.instance.serviceController;
		Registry registry = serviceController.getRegistry();

		if (null != registry) {
			try {
				if (aDevice instanceof LocalDevice) {
					DebugLog.logTagged("UpnpBrowseRegistryListener",
							"Remove LocalDevice" + ((LocalDevice) aDevice).getIdentity().getUdn().toString());
					registry.removeDevice((LocalDevice) aDevice);
				} else {
					if (aDevice instanceof RemoteDevice) {
						DebugLog.logTagged("UpnpBrowseRegistryListener",
								"Remove RemoteDevice: " + ((RemoteDevice) aDevice).getIdentity().getUdn().toString());
						registry.removeDevice((RemoteDevice) aDevice);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Scans the masters in order and acts on the first match only. A master with the same UUID is
	 * dropped silently together with its session, so the caller's updateDlnaDevice registers the
	 * new item afresh. A master with a different UUID but the same status uuid is treated as an
	 * older entry and fully removed via removeDevice. Once the UUID check fails, both items need a
	 * non-null devStatus.
	 */
	private void removeDuplicateDevice(DeviceItem aDevice) {
		MasterDeviceRegistry deviceRegistry = MasterDeviceRegistry.getInstance();
		List<DeviceItem> devices = deviceRegistry.getMasterDevices();

		if (null == devices || devices.isEmpty())
			return;

		for (int i = 0; i < devices.size(); i++) {
			// is a UUID duplicate?
			if (aDevice.uuid.equals(devices.get(i).uuid)) {
				// remove it
				deviceRegistry.removeDeviceSilently(aDevice.uuid);
				DeviceSessionPool deviceSessionPool = DeviceSessionPool.getInstance();
				deviceSessionPool.removeSession(aDevice.uuid);
				return;
			}

			// is a devStatus.uuid duplicate?
			if (aDevice.devStatus.uuid.equals(devices.get(i).devStatus.uuid)) {
				// remove the older one
				String oldUUID = devices.get(i).uuid;
				removeDevice(oldUUID);
				return;
			}
		}
	}

	/**
	 * Guards remoteDeviceAdded and remoteDeviceDiscoveryFailed against each other. The removal
	 * callbacks don't take it.
	 */
	private Object registryLock = new Object();

	/**
	 * A device whose description could not be fetched is handled like one that left.
	 */
	@Override
	public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception paramException) {
		synchronized (registryLock) {
			handleDeviceGone(device);
		}
	}

	@Override
	public void localDeviceRemoved(Registry registry, LocalDevice device) {
		super.localDeviceRemoved(registry, device);
		handleDeviceGone(device);
		DebugLog.logTagged("UpnpBrowseRegistryListener","localDeviceRemoved");
	}

	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		super.remoteDeviceAdded(registry, device);
		synchronized (registryLock) {
			addDevice(device, true);
			DebugLog.logTagged("UpnpBrowseRegistryListener","remoteDeviceAdded " + device.getIdentity());
		}
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
		super.remoteDeviceRemoved(registry, device);

		handleDeviceGone(device);
		DebugLog.logTagged("UpnpBrowseRegistryListener","remoteDeviceRemoved");
	}

	/**
	 * Updates are ignored, so a device's status is fetched only when the device is added.
	 */
	@Override
	public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
	}
	
	/**
	 * One thread runs per added MediaRenderer and queries the device's info. On failure it sleeps
	 * 2 seconds on the callback's thread and queries again, with no limit on attempts.
	 */
	private class DeviceInfoFetcher extends Thread {

	 	/**
	 	 * Reused for each slave in the list. currentSlave holds the value captured by that slave's
	 	 * async callback.
	 	 */
	 	DeviceItem slaveItem;
	 	Device device;
	 	DeviceItem deviceItem;
	 	
	 	public DeviceInfoFetcher(Device aDevice, DeviceItem aDeviceItem) {
	 		device = aDevice; deviceItem = aDeviceItem;
	 	}
	 	
	 	private void fetchDeviceInfo() {
	 		DebugLog.logInfo("UpnpBrowseRegistryListener","GetControlDeviceInfo    " + deviceItem.IP + ", 请求中...");
			DlnaDeviceSession.queryDeviceInfo(device, new DeviceStatusCallback(){

				@Override
				public void onFailure(Throwable paramThrowable) {
					DebugLog.logTagged("UpnpBrowseRegistryListener", "GetControlDeviceInfo: " +deviceItem.IP+" 请求设备状态失败：" + (paramThrowable != null ? paramThrowable.getMessage() : ""));
					
					try {Thread.sleep(2*1000);}catch(InterruptedException e){e.printStackTrace();}
					fetchDeviceInfo();
				}

				@Override
				public void onSuccess(Map paramMap) {
					DebugLog.logInfo("UpnpBrowseRegistryListener","GetControlDeviceInfo Success");
					
					// A reply without MultiType leaves the device recorded only in devicesByUuid.
					if (paramMap == null || (!paramMap.containsKey("MultiType")))
					{
						DebugLog.logInfo("UpnpBrowseRegistryListener","data == null || !data.containsKey(MultiType");
						return;
					}
					
					String multiType = paramMap.get("MultiType").toString();
					String multiMaskStr = paramMap.get("SlaveMask").toString();
					// With "1", pendSlave becomes master when offline or at the speaker's soft-AP
					// address, and slave otherwise. With "0" it is always slave. Any other value
					// returns before any registry change.
					if (multiType.equals("1")) {
						if (WAApplication.instance.isNetworkOffline) {
							deviceItem.pendSlave = "master";
						} else {
							if (deviceItem.IP.equals(AppConfig.deviceApAddress)) {
								deviceItem.pendSlave = "master";
							} else {
								deviceItem.pendSlave = "slave";
							}
						}
					} else if (multiType.equals("0")) {
						deviceItem.pendSlave = "slave";
					} else {
						DebugLog.logInfo("UpnpBrowseRegistryListener","multiType not 0 || 1");
						return;
					}
					
					// Without a Status entry the device is still registered below, but devStatus
					// and the name fields stay unset.
					if (paramMap.containsKey("Status")) {
						Object localObject = paramMap.get("Status");

						String jsonString = localObject.toString();
						DeviceProperty deviceProperty = DeviceProperty.withJsonConvert(jsonString);

						DebugLog.logInfo("UpnpBrowseRegistryListener","Device status: " + jsonString);

						// 通过project 过滤设备
						if (AppConfig.filterByProject) {
							// Filtered devices are removed as if gone and never registered.
							if (!IpScanHelper.isBrandProduct(deviceProperty.project)){
								handleDeviceGone(device);
								return;
							}
						}
						
						if (!AppConfig.allowSpecialDevices) {
							if (LocationUtils.isSpecialDevice(deviceProperty.uuid)) {
								handleDeviceGone(device);
								return;
							}
						}
						
						deviceItem.devStatus = deviceProperty;
						deviceProperty.setInternet(1);
						
						// SlaveMask "1" gives "mask"; any other value, including "0", gives
						// "unmask".
						if (multiMaskStr.equals("1")) {
							deviceItem.pendMask = "mask"; 
						} else {
							deviceItem.pendMask = "unmask";
						}
						
						deviceItem.ssidName = deviceProperty.ssid;
						deviceItem.Name = deviceProperty.DeviceName;
						deviceItem.groupName = deviceProperty.GroupName;
						deviceItem.project = deviceProperty.project;
						// upnp_version must be a decimal integer string, or parseInt throws out of
						// the callback.
						deviceItem.devInfoExt.upnp_version = Integer.parseInt(deviceProperty.upnp_version);

						DeviceController.redirectFirmwareServer(deviceItem);
	            		
						MasterDeviceRegistry deviceRegistry = MasterDeviceRegistry.getInstance();
	            		// An entry already in the registry gets the new status at once, before
	            		// updateDlnaDevice replaces it.
	            		DeviceItem existingDevice = deviceRegistry.findDevice(deviceItem.uuid);
	            		if (null != existingDevice) {
	            			existingDevice.devStatus = deviceProperty;
	            		}
	            		
	            		if ((null != WAApplication.instance.activeDevice)&&(WAApplication.instance.activeDevice.uuid.equals(deviceItem.uuid)))
	            		{
	            			MenuSlideManager.getInstance().refreshLocalMusic();
	            		}
					}
						
					// Master path: the UUID leaves the slave registry and duplicates are cleared.
					// The item is then registered with a new session before its slaves are read.
					if(multiType.equals("1")) {
						SlaveDeviceRegistry.getInstance().removeDevice(deviceItem.uuid);
						removeDuplicateDevice(deviceItem);
						DebugLog.logTagged("UpnpBrowseRegistryListener","---updateDlna 1 devItem.uuid："+ deviceItem.uuid);
						updateDlnaDevice(deviceItem);

	            		// SlaveList is JSON with a count under "slaves" and entries under
	            		// "slave_list". With a count of 0 or no count, the list is not read. A
	            		// parse error stops the remaining slaves, but entries already handled stay
	            		// cached.
	            		if (paramMap.containsKey("SlaveList")) {
	            			try
	            			{
	            				Object slaveObj = paramMap.get("SlaveList");
	            				String json = slaveObj.toString();
	            				JSONObject jobj = new JSONObject(json);
	            				int slaveCount = 0;
	            				
	            				if (jobj.has("slaves"))
	            				{
	            					slaveCount = jobj.getInt("slaves");
	            				}
	            				
	            				if (slaveCount>0) {
	            					JSONArray jarr = jobj.getJSONArray("slave_list");
	            					
	            					for (int i=0; i<jarr.length(); i++) {
	            						JSONObject jobj2 = jarr.getJSONObject(i);
	            						slaveItem = DeviceItem.withJsonConvert(jobj2);
	            						final DeviceItem currentSlave = slaveItem;
	            						
	            						slaveItem.Router = deviceItem.uuid;
	            						// Runs asynchronously, so the slave is cached below before
	            						// this callback fills in its devStatus.
	            						DeviceGroupActions.getSlaveInfo(deviceItem, slaveItem, new EmptyCallback() {

											@Override
											public void onFailure(Exception e) {
												e.printStackTrace();
											}

											@Override
											public void onSuccess(Object data) {
												
												if (null==data) {
													return;
												}
												
												HttpResult httpResult = (HttpResult)data;
												
												DeviceProperty slaveProperty = DeviceProperty.withJsonConvert(httpResult.message);
												
												currentSlave.devStatus = slaveProperty;
											}
										});
	            						
	            						slaveItem.RouterAlias = deviceItem.Name;
	            						
	            						cacheDevice(slaveItem);
	            						
	            						// While online, the master's own registry entry gets
	            						// Router set to its own UUID and RouterAlias set to its
	            						// name. This repeats for every slave.
	            						if (!WAApplication.instance.isNetworkOffline)
	            						{
	            							DeviceItem dev = MasterDeviceRegistry.getInstance().findDevice(deviceItem.uuid);
	            							if (null != dev)
	            							{
	            								dev.Router = deviceItem.uuid;
	            								dev.RouterAlias = deviceItem.Name;
	            							}
	            						}
	            					}
	            				}
	            			
	            			}catch(Exception e) {
	            				e.printStackTrace();
	            			}
	            		}
					} else if (multiType.equals("0")) {
						// Although pendSlave is "slave", every branch here registers the item
						// through updateDlnaDevice. Online with masters known, it is linked to the
						// first one: with masters [A, B], Router becomes A's UUID and RouterAlias
						// becomes A's name.
						if (WAApplication.instance.isNetworkOffline) {
							// 如果处于断网状态
							DebugLog.logTagged("UpnpBrowseRegistryListener","---updateDlna 2 devItem.uuid："+ deviceItem.uuid);
							updateDlnaDevice(deviceItem);
						} else {
							List<DeviceItem> masters = MasterDeviceRegistry.getInstance().getMasterDevices();
	            			
							if (masters.size() > 0) {
								DeviceItem firstMaster = masters.get(0);
	            				deviceItem.Router = firstMaster.uuid;
	            				deviceItem.RouterAlias = firstMaster.Name;
	            				DebugLog.logTagged("UpnpBrowseRegistryListener","---updateDlna 3 devItem.uuid："+ deviceItem.uuid);
	            				updateDlnaDevice(deviceItem);
	            			} else {
	            				DebugLog.logTagged("UpnpBrowseRegistryListener","---updateDlna 4 devItem.uuid："+ deviceItem.uuid);
	            				updateDlnaDevice(deviceItem);
	            			}
						}
					}
					
					// The active device reference is swapped for the freshly built item, so later
					// reads see the new status.
					if ((null != WAApplication.instance.activeDevice) && (WAApplication.instance.activeDevice.uuid.equals(deviceItem.uuid)))
					{
						WAApplication.instance.activeDevice = deviceItem;
					}
					
					// After each reply that gets this far, any uuidNames entry for this UUID is
					// dropped and pinCheckEnabled is turned off.
					MasterDeviceRegistry.uuidNames.remove(deviceItem.uuid);
					MasterDeviceRegistry.pinCheckEnabled = false;
					
					RightFragObservable.getInstance().notifyDeviceAdded();
				}
	 		});
		}

		@Override
		public void run() {
			// Thread.run with no target does nothing, so the work is done by fetchDeviceInfo.
			super.run();
			
			fetchDeviceInfo();
		}
	}

	/**
	 * Fully removes one master by UUID under lock. An unknown UUID returns at once, and the
	 * finally block still unlocks. The order is the UPnP registry, the session pool (which
	 * releases the session), DeviceListHolder and then MasterDeviceRegistry, followed by one
	 * removal notice to the UI.
	 */
	public void removeDevice(String uuid) {

		lock.lock(); 
		try {
		DeviceItem deviceItem = MasterDeviceRegistry.getInstance().findDevice(uuid);
		if (deviceItem == null) {
			return;
		}

		boolean flag_device_losed = false;
		if (WAApplication.instance.activeDevice != null)
		{
			if (WAApplication.instance.activeDevice.uuid.equals(uuid))
				flag_device_losed = true;
		}
		
		DebugLog.logTagged("UpnpBrowseRegistryListener", "deviceRemove: " + deviceItem.devStatus.ssid); 
		
		// update ACTIVE device if it's matching
		if ( (WAApplication.instance.activeDevice==null) || flag_device_losed)
		{
			// Reached when the removed device is the active one and also when there is no active
			// device. In both cases the title is cleared and "device losed" is broadcast.
			WAApplication.instance.activeDevice = null;
			WAApplication.instance.title = "";
			
			Intent intent = new Intent("device losed");
			WAApplication.instance.sendBroadcast(intent);
		}

		DeviceListHolder deviceHolder = DeviceListHolder.getInstance();

		Device aDevice = deviceHolder.findDevice(uuid);
	
		// The UPnP registry entry is removed only when DeviceListHolder still knows the device and
		// the service controller exists.
		if (aDevice != null) {
			if (null != WAApplication.instance.serviceController) {
				removeFromRegistry(aDevice);
			}
		}

		DeviceSessionPool sessionPool = DeviceSessionPool.getInstance();
		
		sessionPool.removeSession(uuid);
		deviceHolder.removeDeviceByUuid(uuid);
		MasterDeviceRegistry.getInstance().removeDeviceByUuid(uuid);
		
		RightFragObservable.getInstance().notifyDeviceRemoved();
		} finally {
			lock.unlock();
		}
	}
	 
	/**
	 * Null is ignored. The UDN string drives removeDevice, and then the type string decides menu
	 * removal. For "urn:schemas-upnp-org:device:MediaServer:1", indexOf returns a positive index,
	 * so the server also leaves the menu list; a match at index 0 would not count.
	 */
	public void handleDeviceGone(Device paramDevice) {
		if (paramDevice == null) {
			return;
		} else {
			String uuid = paramDevice.getIdentity().getUdn().toString();
			if (uuid != null) {
				removeDevice(uuid);
			}
		}

		DeviceType deviceType = paramDevice.getType();
		if (deviceType == null)
			return;
		String paramUDN = deviceType.toString();
		if (paramUDN == null) {
			return;
		}

		if (paramUDN.indexOf("MediaServer") > 0) {
			DeviceListHolder.getInstance().removeMenuDevice(paramDevice);
		}
	}

	/**
	 * Reached from remoteDeviceAdded while registryLock is held. It also locks this listener's
	 * monitor, so adds run one at a time.
	 */
	public synchronized void addDevice(Device paramDevice, boolean paramBoolean) {
		if (null==paramDevice) {
			return;
		}
		
		String deviceType = paramDevice.getType().toString();

		// As in handleDeviceGone, matching uses indexOf > 0, so some text must come before the
		// keyword.
		if (deviceType.indexOf("MediaServer") > 0)
		// 添加到 menu 列表
		{

			DeviceListHolder.getInstance().updateMenuDevice(paramDevice);
		} else if (deviceType.indexOf("MediaRenderer") > 0) {
			DeviceListHolder.getInstance().updateDevice(paramDevice);

			String devIP = null;
			String udnName = null;

			try {
				DeviceIdentity identity = paramDevice.getIdentity();
				udnName = identity.getUdn().toString();

				String  familyName = identity.toString();
				String locationHead = "Descriptor";

				int pos = familyName.indexOf(locationHead);
				familyName = familyName.substring(pos + locationHead.length() + 1 + 0);
				URL url = new URL(familyName);
				devIP = url.getHost();

				DebugLog.logTagged("UpnpBrowseRegistryListener", "DeviceAdded : " + devIP
						+ ", DevUUID: " + udnName);
			} catch (Exception e) {
				e.printStackTrace();
				DebugLog.logTagged("UpnpBrowseRegistryListener", "DeviceAdded Exception : " + e.getMessage());
			}

			if (udnName != null && devIP != null) {

				DeviceItem devItem = new DeviceItem();
				devItem.IP = devIP;
				devItem.uuid = udnName;

				// While a group operation waits for a given slave, seeing that UUID here flags the
				// slave as found.
				if (MenuContentRightFragment.groupOperating) {
					if (udnName.equals(MenuContentRightFragment.pendingSlaveUuid)) {
						MenuContentRightFragment.pendingSlaveFound = true;
					}
				}

				// The bare item, holding only the IP and UUID, is stored before the query starts.
				MasterDeviceRegistry.devicesByUuid.put(udnName, devItem);

				// 查询设备状态
				DebugLog.logTagged("UpnpBrowseRegistryListener", "new ThreadGetControlDeviceInfo");
				new DeviceInfoFetcher(paramDevice, devItem).start();
			}
		} else {
			// Other root types are searched one level deep for MediaServers; deeper embedded
			// devices are not visited.
			Device[] children = paramDevice.getEmbeddedDevices();
			for (int i = 0; i < children.length; i++) {
				Device kid = children[i];
				String kidType = kid.getType().toString();

				if (kidType.indexOf("MediaServer") > 0) {
					// 添加到 menu 列表
					DeviceListHolder.getInstance().updateMenuDevice(kid);
				}
			}
		}
	}
 
	/**
	 * Adds or replaces the master entry, then always gives it a new session, removing and
	 * releasing any existing one first. addSession starts polling, then events are subscribed and
	 * the play status and track info are refreshed. A UART socket thread is started and attached
	 * only when uart_pass_port is above 0 and ModuleColor is neither 0 nor 1. For example, port
	 * 8899 with ModuleColor 2 opens the socket, while ModuleColor 1 does not.
	 */
	public void updateDlnaDevice(DeviceItem devItem) {
		if (devItem == null)
			return;

		devItem.devInfoExt.setDeviceUUID(devItem.uuid);
		MasterDeviceRegistry deviceRegistry = MasterDeviceRegistry.getInstance();
		DeviceItem existingDeviceItem = deviceRegistry.findDevice(devItem.uuid);
		if (existingDeviceItem == null) {

			deviceRegistry.addDevice(devItem.uuid, devItem);
		} else {
			deviceRegistry.putDevice(devItem);
		}

		// 尝试重连
		DebugLog.logTagged("UpnpBrowseRegistryListener", "---updateDlna pro devItem.uuid："+ devItem.uuid);
		DeviceSessionPool deviceSessionPool = DeviceSessionPool.getInstance();

		DlnaDeviceSession deviceSession = deviceSessionPool.getSession(devItem.uuid);
		if (deviceSession != null) {
			deviceSessionPool.removeSession(devItem.uuid);
			deviceSession = null;
		}

		if (deviceSession == null) {
			deviceSession = new DlnaDeviceSession(devItem);
		}

		deviceSessionPool.addSession(devItem.uuid, deviceSession);

		deviceSession.subscribeAll();

		deviceSession.refreshPlayStatus(null);
		deviceSession.refreshTrackInfo();

		if ((devItem.devStatus != null) && (devItem.devStatus.uart_pass_port != null)  && (devItem.devStatus.uart_pass_port.intValue() > 0))
		{
			int moduleColor = devItem.devStatus.ModuleColor;
			if (moduleColor != 0 && moduleColor != 1) {

				UartSocketThread subscriptionController = new UartSocketThread(devItem.IP, devItem.devStatus.uart_pass_port, new McuMessageHandler(devItem.uuid));
				subscriptionController.start();

				deviceSession.setSubscriptionController(subscriptionController);
			}
		}
	}
	
	/**
	 * Registers the device by its role: a slave goes to SlaveDeviceRegistry, any other device is
	 * registered as a master with a fresh session.
	 */
	public void updateDevice(DeviceItem devItem) {
		// A null item falls through to updateDlnaDevice, which returns without effect.
		if (devItem != null && "slave".equals(devItem.pendSlave)) {
			cacheDevice(devItem);
		} else {
			updateDlnaDevice(devItem);
		}
	}

	/**
	 * Tells the device list that the device with this uuid changed its group.
	 */
	public void notifyDeviceChanged(String uuid) {
		RightFragObservable.getInstance().notifyDeviceRefresh();
	}

	/**
	 * Stamps the UUID into devInfoExt, then stores the item in SlaveDeviceRegistry under that
	 * UUID. Null is ignored.
	 */
	public void cacheDevice(DeviceItem devItem) {
		if (devItem == null){
			return;
		}
		devItem.devInfoExt.setDeviceUUID(devItem.uuid);

		SlaveDeviceRegistry registry = SlaveDeviceRegistry.getInstance();
		registry.addDevice(devItem.uuid, devItem);
	}
}
