/*
 * Re-enables every saved Wi-Fi network once the device reports a network state that is not
 * disconnected, disconnecting or scanning. BackgroundService registers its receiver for network
 * state broadcasts in onCreate and unregisters it in onDestroy. The first qualifying broadcast
 * sets the reenabled flag, calls reenableAllAps, asks the service to stop and logs the current
 * Wi-Fi status. The flag keeps this to one run per service instance, even if more broadcasts
 * arrive before the instance is destroyed.
 */
package com.calvato.wificonfig;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.calvato.DeviceInfoHelper;
import com.calvato.SoftApLogger;

import java.util.List;

public class ReenableAllApsWhenNetworkStateChanged {
    public static class BackgroundService extends Service {
        private boolean reenabled;
        private IntentFilter filter;
        private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    NetworkInfo info = intent.getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO);
                    NetworkInfo.DetailedState state = info.getDetailedState();
                    // Every other detailed state, such as connecting, obtaining an address or
                    // connected, passes this check.
                    if (state != NetworkInfo.DetailedState.DISCONNECTED &&
                            state != NetworkInfo.DetailedState.DISCONNECTING &&
                            state != NetworkInfo.DetailedState.SCANNING) {

                        if (!reenabled) {

                            reenabled = true;
                            reenableAllAps(context);

                            // stopSelf only requests shutdown, so the logging below still runs in
                            // this callback before onDestroy unregisters the receiver.
                            stopSelf();


                            WifiManager wmgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            String sss = "-------reenableAllAps----";

                            // Builds one comma-separated line: the marker, whether Wi-Fi is
                            // enabled, the SSID, the IP address as WifiInfo's raw int, then the
                            // device info.
                            sss += (wmgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) + ",";
                            sss += wmgr.getConnectionInfo().getSSID();
                            sss += " , " + wmgr.getConnectionInfo().getIpAddress();

                            sss += ",";
                            sss += DeviceInfoHelper.getDeviceInfo(context);

                            SoftApLogger.logConfig(sss);

                        }
                    }
                }
            }
        };

        @Override
        public void onCreate() {
            super.onCreate();
            reenabled = false;

            filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            this.registerReceiver(this.stateChangeReceiver, filter);
            SoftApLogger.logConfig("-------schedule BackgroundService  with ---- NETWORK_STATE_CHANGED_ACTION");
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            this.unregisterReceiver(stateChangeReceiver);
        }
    }

    private static void reenableAllAps(final Context context) {
        WifiManager wmgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configurationList = wmgr.getConfiguredNetworks();
        // A null list from getConfiguredNetworks enables nothing; passing false as enableNetwork's
        // second argument leaves the other networks enabled.
        if(configurationList != null) {
            for (WifiConfiguration wi : configurationList) {
                //try to enable the network
                wmgr.enableNetwork(wi.networkId, false);
            }
        }
    }
}
