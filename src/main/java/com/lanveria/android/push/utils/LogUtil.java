/*
 * Logs through android.util.Log: static info and error use the fixed tag, while the instance
 * method i writes each string as its own entry.
 */
package com.lanveria.android.push.utils;

import android.util.Log;

public enum LogUtil {
    INSTANCE;

    private static final String TAG = "LanveriaPush";

    public void i(String tag, String[] msgs) {
        for (String msg : msgs) {
            Log.i(tag, msg);
        }
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
