/*
 * Chains into the default uncaught-exception handler. register remembers the previous handler
 * before installing this one, and each crash is first written to a file under getFilesDir and then
 * forwarded.
 */
package com.lanveria.app.debug;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Writes each uncaught exception's stack trace to crash-&lt;time&gt;.log in the app's files dir,
 * then hands it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public CrashHandler(Context context) {
        mContext = context;
    }

    public void register() {
        // Saved before the replacement, since afterwards getDefaultUncaughtExceptionHandler would
        // return this object.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The millisecond timestamp gives each crash its own file name.
        File file = new File(mContext.getFilesDir(), "crash-" + System.currentTimeMillis() + ".log");
        try {
            PrintStream out = new PrintStream(new FileOutputStream(file));
            out.println("thread: " + thread.getName());
            ex.printStackTrace(out);
            out.close();
        } catch (Exception e) {
            // A failed write is only logged; forwarding still runs, so the previous handler, on
            // Android usually the one that ends the process, is reached.
            android.util.Log.e("CrashHandler", "cannot write " + file, e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
