package com.lanveria.android.push.utils;

import android.content.Context;

/**
 * The push library's values (the stable heartbeat per package) in one preferences file.
 */
public class SharePreferences {
    private static final String FILE = "lanveria_push";

    public static int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
