/*
 * Lets showToast reach the main thread from other threads: run builds a Handler on the
 * application's main looper and posts a ToastPostRunnable that reads this thread's app, context
 * and message.
 */
package com.galsaza.app;

import android.content.Context;
import android.os.Handler;

class ToastPostThread extends Thread
{

    ToastPostThread(WAApplication app, Context context, String message)
    {
        this.app = app;
        this.context = context;
        this.message = message;
    }

    public void run()
    {
        Handler handler = new Handler(app.getMainLooper());
        handler.post(new ToastPostRunnable(this));
    }

    final WAApplication app;
    final Context context;
    final String message;
}
