// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.teleal.cling.UpnpService;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * A bound service that runs the UPnP stack while bound; its binder is an AndroidUpnpService.
 * Manifest: &lt;service android:name="org.teleal.cling.android.AndroidUpnpServiceImpl"
 * android:exported="false"/&gt;.
 */
public class AndroidUpnpServiceImpl extends Service {

	private static volatile int maintenanceIntervalSeconds = 1;

	protected UpnpService upnpService;
	protected Binder binder = new LocalBinder();

	/** Sets the registry's maintenance (expiry check) interval in seconds for services created later. */
	public static void setMaintenanceIntervalSeconds(int intervalSeconds) {
		maintenanceIntervalSeconds = Math.max(1, intervalSeconds);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		upnpService = new UpnpService(maintenanceIntervalSeconds);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		if (upnpService != null)
			upnpService.shutdown();
		upnpService = null;
		super.onDestroy();
	}

	/** The binder handed to the app. */
	protected class LocalBinder extends Binder implements AndroidUpnpService {

		@Override
		public Registry getRegistry() {
			return upnpService.getRegistry();
		}

		@Override
		public ControlPoint getControlPoint() {
			return upnpService.getControlPoint();
		}
	}
}
