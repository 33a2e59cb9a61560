/*
 * Returns the given context's package name; PushConnection passes it to the heartbeat.
 */
package com.lanveria.android.push.utils;

import android.content.Context;

public class TextUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
