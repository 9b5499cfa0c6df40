/*
 * Wires up the same pieces as the tests (activity as currentActivity, home-button receiver,
 * started monitor service), then arms a failure, schedules a success notification, leaves the app
 * and presses home. It asserts nothing; it prints the latest toast and every posted notification
 * so a run can be read by eye.
 */
package jp.rendarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.takohi.unity.plugins.UnityNotification;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the Unity game's part through the real classes and prints what the plug-in did.
 * Run with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playTheGame() {
        // Echoes log output to the console, including the stub's UnitySendMessage lines.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        PluginConnector.SetUpHomeButtonReceuver(activity);
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<MonitorLaunchService> service =
                Robolectric.buildService(MonitorLaunchService.class).create().startCommand(0, 1);

        UnityNotification notification = new UnityNotification("お知らせ", "キャラクターが待っています");
        PluginConnector.SetFaildCharactorMessage("キャラクターが逃げました", System.currentTimeMillis(), notification);
        // Sets the success notification's time one minute (60000 ms) after now.
        PluginConnector.SetSuccessCharactorNotification(System.currentTimeMillis() + 60000, notification);
        PluginConnector.SetApplicationState(false);
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // Idles one second so the home-press broadcast is delivered before anything is printed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());
        for (Notification posted : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification posted: " + posted.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + posted.extras.getString(Notification.EXTRA_TEXT) + " at " + posted.when);
        }
        // Not in a finally here, so an exception above leaves the service running.
        service.destroy();
    }
}
