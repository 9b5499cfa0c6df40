// Stand-in for the outside notification plug-in (no registry serves it): a small working replacement
// that posts and cancels Android notifications through UnityPlayer.currentActivity.
package com.takohi.unity.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class UnityNotificationManager {
    static final String CHANNEL_ID = "unity";

    static NotificationManager manager() {
        return (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void showNotification(int id, UnityNotification notification, long time, int flag) {
        NotificationManager manager = manager();
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(id, new Notification.Builder(UnityPlayer.currentActivity, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(notification.title)
                .setContentText(notification.message)
                .setWhen(time)
                .setShowWhen(true)
                .build());
    }

    public static void cancel(int id) {
        manager().cancel(id);
    }

    public static void cancelAll() {
        manager().cancelAll();
    }
}
