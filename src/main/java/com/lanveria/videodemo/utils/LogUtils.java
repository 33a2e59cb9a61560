/*
 * Thin wrappers over android.util.Log. String.valueOf turns a null message into the text null
 * before logging. f logs at warn level and s at verbose level.
 */
package com.lanveria.videodemo.utils;

import android.util.Log;

public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    // 流程日志（登录、重连）
    public static void f(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    // 服务器参数日志
    public static void s(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
