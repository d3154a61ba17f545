package com.galsaza.action.log.setup;

import android.content.Context;

import com.galsaza.action.log.LogUtils2;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception's stack trace to a file under LogUtils2.crashLogDir, which the
 * feedback upload takes along, and then hands the exception on to the handler that was there.
 */
public class LogSetup implements Thread.UncaughtExceptionHandler {
    private static final LogSetup instance = new LogSetup();
    private Thread.UncaughtExceptionHandler previousHandler;
    private Context context;

    private LogSetup() {
    }

    public static LogSetup getInstance() {
        return instance;
    }

    /**
     * Installs the handler once; later calls change nothing.
     */
    public synchronized void attach(Context context) {
        if (this.context != null) {
            return;
        }
        this.context = context.getApplicationContext();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            File dir = new File(LogUtils2.crashLogDir);
            dir.mkdirs();
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
            try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")))) {
                out.println("Thread: " + thread.getName());
                throwable.printStackTrace(out);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
