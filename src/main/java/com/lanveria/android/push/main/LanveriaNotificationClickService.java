/*
 * Handles the tap on a push notification. When the start intent carries a message extra, it logs
 * the message, brings up the app's launcher activity, and zeroes both the in-memory message count
 * and the launcher badge; every start then ends the service.
 */
package com.lanveria.android.push.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanveria.android.push.utils.BadgeHelper;
import com.lanveria.android.push.utils.LogUtil;
import com.lanveria.android.push.utils.NotificationHelper;

/**
 * Started by a tap on a push notification: opens the app's launch activity and clears the badge.
 */
public class LanveriaNotificationClickService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(NotificationHelper.NOTIFICATION_MESSAGE)) {
            LogUtil.info("LanveriaNotificationClickService click " + intent.getSerializableExtra(NotificationHelper.NOTIFICATION_MESSAGE));
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                // Needed because the activity is started from a service and not from an activity's
                // task.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch);
            }
            NotificationHelper.MESSAGE_COUNT = 0;
            BadgeHelper.setBadge(this, 0);
        }
        // Stops only if no later start has arrived, and START_NOT_STICKY keeps the system from
        // recreating the service after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
