/*
 * Robolectric tests that drive PluginConnector's static calls, localNotification and
 * MonitorLaunchService, and check only what reaches the outside: toasts through ShadowToast,
 * posted notifications through the shadow NotificationManager, and messages to Unity as log lines
 * from the UnityPlayer stub. setUp builds a resumed activity, makes it UnityPlayer.currentActivity
 * so the stub notification manager posts through it, and registers the home-button receiver. Each
 * test then changes the flags, sends system broadcasts and idles the main looper. tearDown puts
 * the static flags back, because that state outlives a single test.
 */
package jp.rendarix;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginConnectorTest {
    Activity activity;
    /**
     * Shadow of the activity's NotificationManager, the same manager that the stub
     * UnityNotificationManager reaches through currentActivity.
     */
    ShadowNotificationManager notifications;
    final UnityNotification notification = new UnityNotification("title", "text");

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this, the stub UnityNotificationManager has no activity to get a
        // NotificationManager from.
        UnityPlayer.currentActivity = activity;
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        // Registers the receiver that the CLOSE_SYSTEM_DIALOGS and SCREEN_ON/OFF broadcasts below
        // are meant for.
        PluginConnector.SetUpHomeButtonReceuver(activity);
    }

    @After
    public void tearDown() {
        // Restores what every test starts from: nothing armed or posted, app active, notifications
        // enabled and the screen-on state.
        PluginConnector.CancelALLNotification();
        PluginConnector.SetApplicationState(true);
        PluginConnector.SetEnableNotification(true);
        PluginConnector.SetScrrenOnState();
    }

    void broadcast(String action) {
        activity.sendBroadcast(new Intent(action));
        // Delivery is queued on the paused main looper, and this idle runs it; advancing one
        // second also runs work posted with a delay up to that time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Arms the failure, leaves the app and presses home. */
    void armAndPressHome() {
        PluginConnector.SetFaildCharactorMessage("failed", 100L, notification);
        // false marks the app as left; a home press only counts while this is false.
        PluginConnector.SetApplicationState(false);
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    /**
     * The stub logs each UnitySendMessage as gameObject.methodName(message) under tag UnityPlayer,
     * so the list gives the calls in the order sent.
     */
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
        // 7 is the key that the notification is posted and looked up under.
        new localNotification().sendNotification("hello", 1234L, 7, notification);

        Notification posted = notifications.getNotification(7);
        assertEquals("title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("text", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1234L, posted.when);
    }

    @Test
    public void homeButtonFailsOncePerArming() {
        armAndPressHome();
        assertEquals("failed", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(FAILURE), sentToUnity());

        // A second press with no re-arming shows no further toast, so arming is used up by one
        // failure.
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        assertEquals(1, ShadowToast.shownToastCount());
        // Re-arming makes the next press send SendFailure again.
        PluginConnector.ActivateFaildCharactorMessage();
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        assertEquals(List.of(FAILURE, FAILURE), sentToUnity());
    }

    @Test
    public void homeButtonDoesNothingWhileActiveOrUnarmed() {
        PluginConnector.SetFaildCharactorMessage("failed", 100L, notification);
        // Armed, but the app is still active from tearDown's state, so this press must do nothing.
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // With a null notification the test expects nothing armed, even after going to the
        // background.
        PluginConnector.SetFaildCharactorMessage("failed", 100L, null);
        PluginConnector.SetApplicationState(false);
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(List.of(), sentToUnity());
    }

    @Test
    public void disabledNotificationsStillSendFailure() {
        // With notifications off, the test still expects SendFailure, but no toast and no posted
        // success notification.
        PluginConnector.SetEnableNotification(false);
        armAndPressHome();
        PluginConnector.SetSuccessCharactorNotification(100L, notification);

        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(List.of(FAILURE), sentToUnity());
        assertEquals(0, notifications.size());
    }

    @Test
    public void screenOnMakesProgressAndScreenOffHoldsTheFailure() {
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_SCREEN_ON);
        // After screen off and then on, the press sends MakeProgress instead of the failure.
        armAndPressHome();
        assertEquals(List.of("GameSystemManager.MakeProgress()"), sentToUnity());

        // Resetting the screen state lets the next press send the failure, which was still armed.
        PluginConnector.SetScrrenOnState();
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        assertEquals(List.of("GameSystemManager.MakeProgress()", FAILURE), sentToUnity());
    }

    @Test
    public void successNotificationIsPostedAndCancelled() {
        PluginConnector.SetSuccessCharactorNotification(5000L, notification);
        assertEquals(5000L, notifications.getNotification(PluginConnector.SUCSSES_NOTIFICATION_ID).when);

        PluginConnector.CancelSuccessCharactorNotification();
        assertNull(notifications.getNotification(PluginConnector.SUCSSES_NOTIFICATION_ID));
    }

    @Test
    public void cancelAllRemovesNotificationsAndDisarms() {
        PluginConnector.SetSuccessCharactorNotification(5000L, notification);
        new localNotification().sendNotification("hello", 1234L, 7, notification);
        PluginConnector.SetFaildCharactorMessage("failed", 100L, notification);
        // After CancelALLNotification and DoneFailedNotification, every notification is gone,
        // including the one under key 7, and a press in the background sends nothing.
        PluginConnector.CancelALLNotification();
        PluginConnector.DoneFailedNotification();
        PluginConnector.SetApplicationState(false);
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        assertEquals(0, notifications.size());
        assertEquals(List.of(), sentToUnity());
    }

    @Test
    public void showToastAsksToPressAgain() {
        PluginConnector.ShowToast();
        // The toast is read only after the main looper has run whatever the call posted.
        ShadowLooper.idleMainLooper();
        assertEquals("もう一度押すとアプリを終了します", ShadowToast.getTextOfLatestToast());
    }

    static void setProcesses(int importance) {
        // The monitor must react only to this process name; "other" sits at service importance to
        // show that other processes are ignored.
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo("com.belleno", 0, null);
        own.importance = importance;
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("other", 1, null);
        other.importance = IMPORTANCE_SERVICE;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setProcesses(List.of(own, other));
    }

    static void awaitFailures(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // The monitor's messages arrive asynchronously, so this polls every 20 ms for up to 10 s,
        // then asserts the exact count, so extra failures also fail the test.
        while (Collections.frequency(sentToUnity(), FAILURE) < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(count, Collections.frequency(sentToUnity(), FAILURE));
    }

    @Test
    public void monitorFailsWhenOwnProcessIsAtServiceImportance() throws InterruptedException {
        setProcesses(IMPORTANCE_SERVICE);
        PluginConnector.SetFaildCharactorMessage("failed", 100L, notification);
        ServiceController<MonitorLaunchService> service =
                Robolectric.buildService(MonitorLaunchService.class).create().startCommand(0, 1);
        try {
            awaitFailures(1);
            // The toast is posted to the main looper, so it appears only after idling.
            ShadowLooper.idleMainLooper();
            assertEquals("failed", ShadowToast.getTextOfLatestToast());
            PluginConnector.ActivateFaildCharactorMessage();
            awaitFailures(2);
        } finally {
            // In finally, so the service is stopped even when an assertion fails.
            service.destroy();
        }
    }

    @Test
    public void monitorIgnoresOtherImportanceAndOtherProcesses() {
        setProcesses(IMPORTANCE_FOREGROUND);
        MonitorLaunchService service = Robolectric.buildService(MonitorLaunchService.class).create().get();
        // Own process in the foreground and the other one at service importance: the test expects
        // false.
        assertFalse(service.getForegroundAppInfo());
    }

    @Test
    public void monitorPollsInAFreshProcessBeforeSetUp() {
        // A null context stands for a fresh process where SetUpHomeButtonReceuver never ran;
        // polling must still report true.
        PluginConnector.m_Context = null;
        setProcesses(IMPORTANCE_SERVICE);
        MonitorLaunchService service = Robolectric.buildService(MonitorLaunchService.class).create().get();
        assertTrue(service.getForegroundAppInfo());
    }
}
