/*
 * Binds the application to PingService and, when AppConfig.ipScanEnabled is set, also to
 * IPScanService, and unbinds them again. The static connection objects are created on the first
 * bind and reused afterwards. Their callbacks are empty, so binding only serves to create the
 * services and keep them running while bound.
 */
package com.galsaza.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.galsaza.service.ipscan.IPScanService;

import config.AppConfig;

public class ServiceBinder {

	private static ServiceConnection pingServiceConnection;
	private static ServiceConnection ipScanServiceConnection;
	
	public static void unbindServices(Application app) {
		if (null!=pingServiceConnection) {
			app.unbindService(pingServiceConnection);
			pingServiceConnection = null;
		}
		
		// Only the ping connection is reset to null. The ip-scan connection object stays and is
		// reused by the next bindServices.
		if (AppConfig.ipScanEnabled)
		{
			if (null!=ipScanServiceConnection) {
				app.unbindService(ipScanServiceConnection);
			}
		}
	}
	
	public static void bindServices(Application app) {
		{
			if (null==pingServiceConnection) {
				pingServiceConnection = new ServiceConnection () {

					@Override
					public void onServiceConnected(ComponentName name,
							IBinder service) {
						
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
						
					}
					
				};
			}
			
			Intent intent = new Intent(app, PingService.class);
			// BIND_AUTO_CREATE starts the service if it is not running. A repeated call binds the
			// same connection object again.
			app.bindService(intent, pingServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (AppConfig.ipScanEnabled)
		{
			if (null==ipScanServiceConnection) {
				ipScanServiceConnection = new ServiceConnection () {

					@Override
					public void onServiceConnected(ComponentName name,
							IBinder service) {
						
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
						
					}
					
				};
			}
			
			
			Intent intent = new Intent(app, IPScanService.class);
			app.bindService(intent, ipScanServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
}
