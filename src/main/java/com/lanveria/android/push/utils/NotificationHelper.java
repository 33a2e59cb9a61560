/*
 * Turns a push message into a system notification. showNotification checks the message, renders
 * only type 1, picks an icon through getDrawable, then uses the platform Notification.Builder with
 * a channel on API 26 and above or NotificationCompat.Builder below it. Both render paths attach a
 * tap intent for LanveriaNotificationClickService carrying the message, raise the shared
 * MESSAGE_COUNT for the launcher badge and post under the message id. Icon names resolve through
 * the ResourceLookup singleton against the host app's own R classes.
 */
package com.lanveria.android.push.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.lanveria.android.push.R;
import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.main.LanveriaNotificationClickService;

import java.util.Locale;

public class NotificationHelper {
    /**
     * Extra key under which the whole message rides on the tap intent; whoever reads that intent
     * gets the message under this key.
     */
    public static final String NOTIFICATION_MESSAGE = "message";
    /**
     * Running badge total shared by both render paths; each shown notification pre-increments it,
     * so the first badge shows 1. Nothing in this class resets or decrements it.
     */
    public static int MESSAGE_COUNT = 0;

    /**
     * 创建通知渠道
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static void createChannelId(String channelId, NotificationManager manager) {
        // Group and channel are registered again for every notification; for an existing id the
        // system only updates name, description and group and keeps settings the user changed.
        manager.createNotificationChannelGroup(new NotificationChannelGroup("group", "通知渠道组1"));
        //通知渠道
        NotificationChannel channel = new NotificationChannel(channelId,
                "通知渠道1", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLightColor(Color.GREEN);//通知灯颜色
        channel.setGroup("group"); //通知渠道所属分组
        // Private visibility hides the message text on a secure lock screen while still showing
        // that something arrived.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    /**
     * 构建通知栏的Notification.builder
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static Notification.Builder getBuilder(Context context, LanveriaPushMessage msg, int drawableId) {
        // Built without a channel id; showNotificationForO sets one before build, which API 26+
        // needs for the post to appear. There the channel's importance, not the high priority set
        // here, decides how intrusive it is.
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(drawableId)    // 设置小图标图片
                //设置大图标图片
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), drawableId))
                .setContentTitle(msg.getTitle())//通知栏标题
                .setContentText(msg.getContent())//通知栏文本内容
                .setAutoCancel(true)//点击后自动取消通知
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH);
        return builder;
    }

    /**
     * 构建通知栏的NotificationCompatBuilder
     */
    private static NotificationCompat.Builder getCompatBuilder(Context context, LanveriaPushMessage msg, int drawableId) {
        // Used only below API 26, where channels do not exist, so the one-argument constructor
        // with no channel id is enough.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // One resource id serves as small icon and is decoded into the large icon; decodeResource
        // returns null for non-bitmap drawables such as vectors, which leaves no large icon.
        builder.setSmallIcon(drawableId)    // 设置小图标图片
                //设置大图标图片
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), drawableId))
                .setContentTitle(msg.getTitle())//通知栏标题
                .setContentText(msg.getContent())//通知栏文本内容
                .setAutoCancel(true)//点击后自动取消通知
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        return builder;
    }

    /**
     * Tries lanveria_push_icon as a drawable, then as a mipmap, then ic_launcher the same two ways,
     * then the bundled default. -1 is what ResourceLookup returns when a name is not found.
     */
    private static int getDrawable(Context context) {
        // 获取图标，优先使用boyaa_push_icon，其次使用ic_launcher，再其次使用boyaa_push_default_ic_launcher
        int drawableId = ResourceLookup.getInstance(context).getDrawableId("lanveria_push_icon");
        if (drawableId == -1) {
            drawableId = ResourceLookup.getInstance(context).getMipmapId("lanveria_push_icon");
        }
        if (drawableId == -1) {
            drawableId = ResourceLookup.getInstance(context).getDrawableId("ic_launcher");
        }
        if (drawableId == -1) {
            drawableId = ResourceLookup.getInstance(context).getMipmapId("ic_launcher");
        }
        if (drawableId == -1) {
            drawableId = R.drawable.lanveria_push_default_ic_launcher;
        }
        if (drawableId == -1) {
            LogUtil.error("NotificationHelper showNormalNotification,drawable==-1,请配置名称为boyaa_push_icon或者ic_launcher的资源图片");
        }
        return drawableId;
    }

    /**
     * 渲染通知栏
     */
    private static void showCompatNotification(final Context context, final NotificationCompat.Builder builder,
                                                  final LanveriaPushMessage msg) {
        LogUtil.info("NotificationHelper.showNormalNotification(Context context, NotificationCompat.Builder builder," +
                "Intent intent, int msgid, int notifyId)");

        // Each notification's request code is its id, so each tap intent carries its own message.
        Intent notificationIntent = new Intent(context, LanveriaNotificationClickService.class);
        // FLAG_UPDATE_CURRENT swaps the extras of an existing pending intent with the same request
        // code, so a repeated message id makes the tap deliver the newer message.
        notificationIntent.putExtra(NOTIFICATION_MESSAGE, msg);
        PendingIntent contentIntent = PendingIntent.getService(context, (int) msg.getMsgid(),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        NotificationManager mManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Built before the badge step because one branch attaches the count to this Notification
        // object itself.
        Notification notification = builder.build();
        /* 角标显示 */
        if ("XIAOMI".equals(Build.BRAND.trim().toUpperCase(Locale.ENGLISH))) {
            // The brand check uppercases with Locale.ENGLISH so the result does not depend on the
            // device language; the matching brand carries the count on the notification, others
            // get it set directly.
            BadgeHelper.setBadgeWithNotification(context, ++MESSAGE_COUNT, notification);
        } else {
            BadgeHelper.setBadge(context, ++MESSAGE_COUNT);
        }
        // The notification id is the message id narrowed to int, so a repeated id replaces the
        // shown notification instead of adding a second.
        mManager.notify((int) msg.getMsgid(), notification);
    }

    // 显示一条通知
    public static void showNotification(@NonNull final Context context,
                                     @NonNull final LanveriaPushMessage msg) {
        LogUtil.info("NotificationHelper.showNormalNotification msg = " + msg.toString());
        if (context == null) {
            LogUtil.error("NotificationHelper showNormalNotification,context==null,return");
            return;
        }
        if (msg == null) {
            LogUtil.error("NotificationHelper showNormalNotification,msg==null,return");
            return;
        }
        // Other types are only logged: no notification is posted and the badge count is unchanged.
        if (msg.getType() == 1) { // 为文本消息，则该版本处理
            // The icon is resolved once and shared by whichever builder is used.
            int drawableId = getDrawable(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.showNotificationForO(context, getBuilder(context, msg, drawableId),  msg);
            } else {
                NotificationHelper.showCompatNotification(context, getCompatBuilder(context, msg, drawableId),  msg);
            }
        } else {
            LogUtil.info("NotificationHelper.showNormalNotification msg.getType = " +
                    msg.getType() + "非文本消息当前版本无法处理");
        }
    }

    /**
     * 渲染通知栏
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void showNotificationForO(final Context context, final Notification.Builder builder,
                                                final LanveriaPushMessage msg) {
        LogUtil.info("NotificationHelper.showNormalNotification(Context context, Notification.Builder builder," +
                "Intent intent, int msgid, int notifyId)");

        Intent notificationIntent = new Intent(context, LanveriaNotificationClickService.class);
        notificationIntent.putExtra(NOTIFICATION_MESSAGE, msg);
        PendingIntent contentIntent = PendingIntent.getService(context, (int) msg.getMsgid(),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        NotificationManager mManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        //创建通知渠道，须在构建通知之前设置
        String channelId = "channel_first";
        createChannelId(channelId, mManager);
        // A single fixed channel id puts every notification into the same channel.
        builder.setChannelId(channelId);

        Notification notification = builder.build();
        /* 角标显示 */
        if ("XIAOMI".equals(Build.BRAND.trim().toUpperCase(Locale.ENGLISH))) {
            BadgeHelper.setBadgeWithNotification(context, ++MESSAGE_COUNT, notification);
        } else {
            BadgeHelper.setBadge(context, ++MESSAGE_COUNT);
        }

        mManager.notify((int) msg.getMsgid(), notification);
    }
}
