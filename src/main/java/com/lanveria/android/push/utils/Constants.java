package com.lanveria.android.push.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

public class Constants {
    /** 心跳初始间隔(秒), replaced by the value stored for the package when there is one. */
    public static int heart = 60;

    /** The application context of the push connection, set when the connection is created. */
    public static WeakReference<Context> mContext;
}
