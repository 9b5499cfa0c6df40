package jp.rendarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.takohi.unity.plugins.UnityNotification;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginConnectorTest {
    Activity activity;
    ShadowNotificationManager notifications;
    final UnityNotification notification = new UnityNotification("title", "text");

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        PluginConnector.SetUpHomeButtonReceuver(activity);
    }

    @After
    public void tearDown() {
        PluginConnector.CancelALLNotification();
        PluginConnector.SetApplicationState(true);
        PluginConnector.SetEnableNotification(true);
        PluginConnector.SetScrrenOnState();
    }

    void broadcast(String action) {
        activity.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Arms the failure, leaves the app and presses home. */
    void armAndPressHome() {
        PluginConnector.SetFaildCharactorMessage("failed", 100L, notification);
        PluginConnector.SetApplicationState(false);
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    static List<String> sentToUnity() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            sent.add(item.msg);
        }
        return sent;
    }

    static final String FAILURE = "GameSystemManager.SendFailure()";

    @Test
    public void localNotificationPostsUnderItsKey() {
        new localNotification().sendNotification("hello", 1234L, 7, notification);

        Notification posted = notifications.getNotification(7);
        assertEquals("title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("text", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1234L, posted.when);
    }
}
