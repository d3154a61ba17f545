/*
 * Background Android service that, once created, checks every 5 seconds whether each master device
 * is still present. A timer task reads the master list from MasterDeviceRegistry and hands one
 * PingThread per device to a pool of five threads. Each task pings the device's IP, or, with the
 * app in the background, goes straight to the UPnP registry lookup. The service also observes
 * AlbumInfoNotifier for album-update messages. onCreate sets up the observer, the pool and the
 * timer, and onDestroy tears them down.
 */
package com.galsaza.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.AlbumInfoNotifier;
import com.galsaza.model.albuminfo.MessageAlbumType;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;

public class PingService extends Service implements Observer {
	private final int retryLimit = 3;
	private Timer pingTimer = null;
	private MediaPlayer mediaPlayer = null;
	private boolean playing = false;
	
    public class NotificationPlayButtonHandler extends BroadcastReceiver {
        public void onReceive(Context paramContext, Intent paramIntent) { }
    }
	
	/**
	 * Blocks for up to 3 seconds (3*1000 ms). An IOException, such as an unresolvable host, is
	 * printed and yields false.
	 */
	public static boolean isReachable(String addr) {
		boolean exists = false;
		try {
			exists = InetAddress.getByName(addr).isReachable(3*1000);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return exists;
	}
	
    private void startPinging() {
    	Timer timer = new Timer();
		pingTimer = timer;
		
		// The first run is immediate (delay 0), then it repeats every 5000 ms on the timer's own
		// thread. With three masters, each tick queues three tasks, and with none it queues
		// nothing. Tasks beyond the five pool threads wait in the executor's queue.
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				MasterDeviceRegistry deviceRegistry = MasterDeviceRegistry.getInstance();
				List<DeviceItem> list = deviceRegistry.getMasterDevices();
				
				if (!list.isEmpty())
				{
					for (int i=0; i < list.size(); i++)
					{
						DeviceItem device = list.get(i);
						pingExecutor.execute(new PingThread(device.IP, device.uuid));
					}
				}
			}
		},0,5*1000);
    }
    
    /**
     * Cancels notification id 3 and leaves foreground state.
     */
    private void dismissNotification() {
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(3);
    	stopForeground(true);
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
        	mediaPlayer.release();
        }
    }
    
    private void cancelTimer() {
        if (pingTimer != null)  {
        	pingTimer.cancel();
        }
    }
    
    private ExecutorService pingExecutor;
    
	@Override
	public void onCreate() {
		super.onCreate();
		AlbumInfoNotifier.getInstance().addObserver(this);
		// The pool must exist before startPinging, because the first timer tick runs at once and
		// uses it.
		pingExecutor = Executors.newFixedThreadPool(5);
		startPinging();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		AlbumInfoNotifier.getInstance().deleteObserver(this);
		
		cancelTimer();
		// Runs after the timer is cancelled, so no new tasks arrive. shutdownNow interrupts
		// running checks and drops queued ones.
		pingExecutor.shutdownNow();

        releaseMediaPlayer();
        
        dismissNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If killed, the service is not restarted by the system. It is kept alive by
		// ServiceBinder's auto-create binding.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only non-null AlbumInfoMessage data of type TYPE_UPDATE_ALBUMINFO reaches
		// onAlbumUpdated; anything else is ignored.
		if (null==data)
			return;
		
		if (data instanceof AlbumInfoMessage)
		{
			AlbumInfoMessage msg = (AlbumInfoMessage)data;
			
			if (msg.getType().equals(MessageAlbumType.TYPE_UPDATE_ALBUMINFO))
			{
				onAlbumUpdated();
			}
		}
	}
	
	private void onAlbumUpdated()
	{
		
	}
	
	/**
	 * Queued on pingExecutor, so its run() executes on a pool thread rather than as a started
	 * Thread.
	 */
	private class PingThread extends Thread{
		
		private String ip;
		private String uuid;
		
		public PingThread(String anip, String anuuid) {
			ip = anip;
			uuid = anuuid;
		}
		
		/**
		 * Scans the UPnP registry for the remote device whose identity string equals uuid. It
		 * passes that device to update() and stops at the first match. An exception on one entry is
		 * swallowed, so the scan goes on.
		 */
		private void removeStaleDevice() {
			UpnpConnector serviceController = WAApplication.instance.serviceController;
			if (serviceController!=null)
			{
				Iterator<RemoteDevice> remoteDevices = serviceController.getUpnpService().getRegistry().getRemoteDevices().iterator();
				
				while (remoteDevices.hasNext())
				{
					try {
						RemoteDevice eachDevice = remoteDevices.next();
						RemoteDeviceIdentity identity = eachDevice.getIdentity();
						String  stringId = identity.getUdn().toString();
						
						if (stringId.equals(this.uuid))
						{
							WAApplication.instance.serviceController.getUpnpService().getRegistry().update(eachDevice.getIdentity());
							return;
						}
					}
					catch(Exception e) {
						
					}
				}
			}
		}
		
		@Override
		public void run() {
			WAApplication app = (WAApplication)getApplication();
			boolean isForeground = app.isAppInForeground();
			// In the background no ping is sent, and the registry lookup happens whatever the
			// device's reachability.
			if (!isForeground)
			{
				removeStaleDevice();
				return;
			}
			else 
			{
				// In the foreground path, an unreachable device gets no registry call at all.
				boolean isOn = isReachable(this.ip);
				
				if (isOn)
				{
					// When either refresh flag is set, the UUID is stored in stringCache as both
					// key and value.
					if (WAApplication.pendingRefresh || WAApplication.needsReload)
					{
						WAApplication.stringCache.put(this.uuid, this.uuid);
					}
					
					removeStaleDevice();
				}
			}
   	 	}
	}
}
