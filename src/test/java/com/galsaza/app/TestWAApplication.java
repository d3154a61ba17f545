package com.galsaza.app;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.galsaza.service.ipscan.util.IpScanHelper;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as a phone runs it. Robolectric creates no service that the app binds; this binding
 * creates the service (as BIND_AUTO_CREATE does) and hands its binder to the connection on the
 * main thread.
 */
public class TestWAApplication extends WAApplication {

    private final List<Service> services = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // A new install has no IP scan cache; its folder is the one the JVM's first app fixed.
        File[] cached = new File(IpScanHelper.cacheDir).listFiles();
        for (File f : cached != null ? cached : new File[0]) {
            f.delete();
        }
    }

    /**
     * Destroys the services this app created, as the end of its process does, so that their
     * threads (UPnP search, ping, IP scan) don't run on into the next test.
     */
    public void destroyServices() {
        for (Service service : services) {
            service.onDestroy();
        }
        services.clear();
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls, intent).create().get();
            services.add(service);
            IBinder binder = service.onBind(intent);
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
            return true;
        } catch (ClassNotFoundException e) {
            return super.bindService(intent, connection, flags);
        }
    }
}
