package com.galsaza.app;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * The app as a phone runs it. Robolectric creates no service that the app binds; this binding
 * creates the service (as BIND_AUTO_CREATE does) and hands its binder to the connection on the
 * main thread.
 */
public class TestWAApplication extends WAApplication {

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls, intent).create().get();
            IBinder binder = service.onBind(intent);
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
            return true;
        } catch (ClassNotFoundException e) {
            return super.bindService(intent, connection, flags);
        }
    }
}
