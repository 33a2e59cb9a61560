/*
 * Sets the launcher icon badge in one of two ways: through the BADGE_COUNT_UPDATE broadcast, which
 * names the app's package and launch activity class, or by reflecting into a per-notification
 * object. Any failure on the reflective path falls back to the broadcast.
 */
package com.lanveria.android.push.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;

/**
 * 桌面图标角标: the launcher badge broadcast, or the count carried by the notification on systems
 * whose Notification has that field (MIUI's extraNotification).
 */
public class BadgeHelper {
    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void setBadge(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch component there is no class name for the broadcast, so nothing is sent.
        if (launch == null || launch.getComponent() == null) {
            LogUtil.error("BadgeHelper.setBadge: no launch activity");
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    public static void setBadgeWithNotification(Context context, int count, Notification notification) {
        try {
            // getDeclaredField sees only fields declared on the notification's own runtime class,
            // and the read runs without setAccessible. Any exception here, including a null
            // extraNotification or a missing setMessageCount, ends in the broadcast.
            Field field = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = field.get(notification);
            extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class)
                    .invoke(extraNotification, count);
        } catch (Exception e) {
            LogUtil.info("BadgeHelper: no extraNotification, " + e);
            setBadge(context, count);
        }
    }
}
