/*
 * Posted to the main looper by ToastPostThread, it applies showToast's 2-second gate to the app's
 * shared timestamps and shows the toast only when more than 2000 ms have passed since the last
 * one.
 */
package com.galsaza.app;

import com.k.f.dialog.ToastHelper;

class ToastPostRunnable implements Runnable
{

    ToastPostRunnable(ToastPostThread thread)
    {
        this.thread = thread;
    }

    public void run()
    {
        thread.app.currentToastTime = System.currentTimeMillis();
        if (thread.app.currentToastTime - thread.app.lastToastTime > 2000L)
        {
            thread.app.lastToastTime = System.currentTimeMillis();
            ToastHelper.makeToast(thread.context, 0, thread.message).show();
        }
    }

    final ToastPostThread thread;
}
