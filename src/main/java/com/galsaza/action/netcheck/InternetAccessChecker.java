/*
 * Asks a speaker through its DLNA session whether it has internet access, polling for about six
 * seconds behind a loading dialog. start2 shows the dialog and starts an InternetAccessWaiter
 * thread. The thread queries the device status once a second, and its status listener records the
 * latest InternetAccess value. When time runs out, the thread hides the dialog and passes a
 * boolean to the callback.
 */
package com.galsaza.action.netcheck;

import android.app.Activity;
import android.content.Context;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DeviceSessionPool;
import com.galsaza.service.DlnaDeviceSession;
import com.galsaza.service.callback.DeviceStatusCallback;

import java.util.Map;

public class InternetAccessChecker {

    /**
     * The context must be an Activity, because it is cast for the dialog. The method returns at
     * once, and the result arrives later on the waiter thread.
     */
    public static void start2(Context context, DeviceItem device, InternetAccessCallback callback) {
        WAApplication.instance.toggleLoadingDialog((Activity) context, true, StringDrawableResolver.resolveString("devicelist_Please_wait"));
        InternetAccessWaiter waiter = new InternetAccessWaiter(context, device, callback);
        waiter.start();
    }

    static class InternetAccessWaiter extends Thread {
        Context context;
        private boolean running = true;
        private long startTime = 0;
        private long currentTime = 0;
        /**
         * Both the timeout and the poll interval are in milliseconds.
         */
        private long timeout = 6000;
        private long pollInt = 1000;
        private DeviceItem device;
        /**
         * -1 means no reply has arrived yet. Each reply overwrites the value, so the last one
         * recorded before the deadline decides the result.
         */
        private int internetAccess = -1;
        InternetAccessCallback callback;
        DeviceStatusCallback listener = new DeviceStatusCallback() {
            @Override
            public void onSuccess(Map value) {
                // Replies without the key leave the value unchanged, and failures are ignored, so
                // a device that never answers yields false.
                if (value.containsKey("InternetAccess")) {
                    String accessKey = value.get("InternetAccess").toString();
                    setInternetAccess(Integer.parseInt(accessKey));
                }
            }

            @Override
            public void onFailure(Throwable error) {

            }
        };

        public InternetAccessWaiter(Context cnt, DeviceItem device, InternetAccessCallback cb) {
            this.context = cnt;
            this.device = device;
            this.callback = cb;
        }

        /**
         * Does nothing when the device or its session is missing. Each call issues a new status
         * query.
         */
        private void registerListener() {
            if (device != null) {
                DlnaDeviceSession service = DeviceSessionPool.getInstance().getSession(device.uuid);
                if (service != null) {
                    service.queryStatus(listener);
                }
            }
        }

        public int getInternetAccess() {
            return internetAccess;
        }

        public void setInternetAccess(int internetAccess) {
            this.internetAccess = internetAccess;
        }

        @Override
        public void run() {
            super.run();
            startTime = System.currentTimeMillis();
            while (running) {
                currentTime = System.currentTimeMillis();
                // The deadline is checked before each sleep. With 6000 and 1000, the loop sleeps
                // and queries about six times, at roughly 1 s to 6 s, and stops at the first check
                // past 6 s. A reply arriving after that check is not counted.
                if (currentTime - startTime > timeout) {
                    running = false;
                    break;
                }
                try {
                    Thread.sleep(pollInt);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                registerListener();
            }
            WAApplication.instance.toggleLoadingDialog((Activity) context, false, null);

            int internetAccess = getInternetAccess();
            // Any value other than -1 or 0 counts as access, so 1 gives true, while no reply (-1)
            // or 0 gives false.
            if (internetAccess != -1 && internetAccess != 0) {
                if (callback != null)
                    callback.onResult(true);
            } else {
                if (callback != null)
                    callback.onResult(false);
            }
        }
    }

}
