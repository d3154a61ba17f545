/*
 * Binds the application to cling's AndroidUpnpService and starts UPnP discovery. bindUpnpService
 * sets the service's maintenance interval from the application's poll setting and then binds. When
 * the connection arrives, the service is stored here and on WAApplication.instance, the registry
 * listener is attached and a search is sent. setRegistryListener therefore has to run before the
 * connection arrives. search and getRegistry do nothing until then, and the bound flag keeps
 * unbinding from happening twice.
 */
package com.galsaza.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

public class UpnpConnector {

	private RegistryListener registryListener;
	private AndroidUpnpService upnpService;
	Application application;
	
	public UpnpConnector(Application application){
		this.application=application;
	}

	public void search() {
		if (upnpService != null) {
			upnpService.getControlPoint().search();
		}
	}
	
	@Deprecated
	public Registry getRegistry(){
		if(upnpService != null)
			return upnpService.getRegistry();
		return null;
	}

	public AndroidUpnpService getUpnpService() {
		return upnpService;
	}

	public boolean bindUpnpService() {
		// The interval is set on the service class before the bind call.
		AndroidUpnpServiceImpl.setMaintenanceIntervalSeconds(((WAApplication)application).getPollIntervalSeconds());
		Intent i=new Intent(application, AndroidUpnpServiceImpl.class);
		// BIND_AUTO_CREATE creates the service if needed. A true result only means the bind was
		// accepted; the service itself arrives later in onServiceConnected.
		boolean result = application.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		if (result) {
			bound = true;
		}
		return result;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService =(AndroidUpnpService) service;
			WAApplication.instance.upnpService = upnpService;

			// Uses whatever listener was set by this time; a listener set afterwards is not
			// attached.
			upnpService.getRegistry().addListener(registryListener);

			upnpService.getControlPoint().search();  //UPNP Discovery

			bound=true;
			DebugLog.logInfo("UPNP-SEARCH", "initUpnpSearch On Service Creating  UPNPSearch服务连接成功 ...");
		}

		// Clears upnpService so search becomes a no-op and getRegistry returns null, but bound
		// stays true so unbindUpnpService still releases the connection.
		public void onServiceDisconnected(ComponentName className) {

			if(upnpService!=null && registryListener!=null)
				upnpService.getRegistry().removeListener(registryListener);
			upnpService =null;
			DebugLog.logInfo("UPNP-SEARCH", "initUpnpSearch On Service Disconnected UPNPSearch服务断开连接了...");
			
		}
	};
	
	public void setRegistryListener(RegistryListener registryListener){
		this.registryListener=registryListener;
	}
	
	private boolean bound=false;
	/**
	 * bound becomes true once bindService succeeds and stays true until unbindService is called,
	 * even across a disconnect. The flag also prevents a second unbindService, which throws
	 * IllegalArgumentException for an unregistered connection.
	 */
	public void unbindUpnpService(){
		if ( bound && serviceConnection != null) {
			application.unbindService(serviceConnection);
			bound=false;
		}
		DebugLog.logInfo("UPNP-SEARCH", "停止发送UpnpSearch搜索请求.");
	}
}
