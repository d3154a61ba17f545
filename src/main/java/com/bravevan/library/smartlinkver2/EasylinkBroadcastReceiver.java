/*
 * Listens for the "easy link successful" broadcast. When the intent carries both the IP and UUID
 * extras, the receiver unregisters itself and reads those two strings.
 */
package com.bravevan.library.smartlinkver2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EasylinkBroadcastReceiver extends BroadcastReceiver {

    class TimeoutRunnable implements Runnable {

        @Override
        public void run() {
        }

    }

    private TimeoutRunnable task;
    boolean registered = false;
    LinkTask pendingTask = null;

    /**
     * Unregisters only while registered is true and then clears it, so a second call does nothing;
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }

    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("easy link successful")) {
            if(intent.hasExtra("IP") && intent.hasExtra("UUID")){
                unregister(context);
                String ip = intent.getStringExtra("IP");
                String uuid = intent.getStringExtra("UUID");
                if(task != null){
                }

            }
        }

    }
}
