/*
 * Forwards verbose messages to android.util.Log only while LanveriaApplication.isDebug is true;
 * otherwise they are dropped.
 */
package com.lanveria.app.debug;

import com.lanveria.app.LanveriaApplication;

/**
 * Logs only in debuggable builds.
 */
public class Log {
    public static void v(String tag, String msg) {
        if (LanveriaApplication.isDebug) {
            android.util.Log.v(tag, msg);
        }
    }
}
