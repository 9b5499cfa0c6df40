/*
 * Connects the Unity game to Android through static methods and shared static state: registered
 * receivers track screen on/off and close-system-dialogs broadcasts, and flags record screen, app
 * and notification-permission state. A failure message is armed by SetFaildCharactorMessage and
 * fired once by DoneFailedNotification, either one second after a close-system-dialogs broadcast
 * or from MonitorLaunchService's polling timer. Both paths show the stored message as a toast and
 * tell Unity's GameSystemManager "SendFailure". Success notifications go straight to
 * UnityNotificationManager under a fixed ID. SetUpHomeButtonReceuver must run first, since it
 * stores the Context that the failure path reads.
 */
package jp.rendarix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.takohi.unity.plugins.UnityNotification;
import com.takohi.unity.plugins.UnityNotificationManager;
import com.unity3d.player.UnityPlayer;

public class PluginConnector {
  static MediaPlayer[]  mMediaPlayers;

    static final int SUCSSES_NOTIFICATION_ID = 1;

    public static Context m_Context;

    /**
     * On screen-on this only forwards "MakeProgress" to Unity; it does not set m_ScreenOn back to
     * true, which only SetScrrenOnState does.
     */
    static ScreenOnReceive m_ScreenOnReceive = new ScreenOnReceive();
    static class ScreenOnReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Unity","ScreenOn!!!");
            UnityPlayer.UnitySendMessage("GameSystemManager", "MakeProgress", "");
        }
    }

    public static void ShowToast(){
        final Activity actUnity = UnityPlayer.currentActivity;

        actUnity.runOnUiThread(new Runnable(){

            @Override
            public void run() {

                Toast.makeText(actUnity, "もう一度押すとアプリを終了します", Toast.LENGTH_SHORT).show();
            }
        });
    }

    static ScreenOffReceive m_ScreenOffReceive = new ScreenOffReceive();
    static class ScreenOffReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Unity","ScreenOff!!!");
            // With m_ScreenOn false, the home-button path skips the failure notification until
            // Unity calls SetScrrenOnState.
            m_ScreenOn=false;
        }
    }

    /**
     * The instance doubles as the store for the armed failure state, which
     * SetFaildCharactorMessage writes and DoneFailedNotification and CancelALLNotification read or
     * clear.
     */
    static HomeButtonReceive m_HomeButtonReceive=new HomeButtonReceive();
    static class HomeButtonReceive extends BroadcastReceiver {
        public String charaMessage = "";
        public long unixCurrentTime = 0;
        //通知を送るのに必要なパラメータ
        public UnityNotification unityNotification = null;
        public boolean CanBeSentNotification = false;
        @Override
        public void onReceive(Context context, Intent intent) {

            // A Handler built without a looper uses the current thread's looper. The flags are
            // read one second after the broadcast, so any change made in that interval, such as
            // SetApplicationState(false) from Unity, is taken into account.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("Unity", "HomeButtonReceive:");
                    if (m_ScreenOn &&
                            !m_OnApplication) { // Toast表示
                        // This gate tests the stored notification rather than the armed flag,
                        // which DoneFailedNotification checks itself. For example, after
                        // CancelALLNotification then ActivateFaildCharactorMessage, the
                        // notification is null, so this path does nothing.
                        if(m_HomeButtonReceive.unityNotification!=null) {
                            Log.d("Unity", "DoneHomeButtonReceive!!!");
                            DoneFailedNotification();
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Must run before DoneFailedNotification, since it reads m_Context. Calling it again registers
     * all three receivers again.
     */
    public static void SetUpHomeButtonReceuver(Context context){
        m_Context = context;
        SetScreenOffReceuver(context);
        SetScreenOnReceuver(context);

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(m_HomeButtonReceive, iFilter);
    }

    /**
     * While this is true, the home-button path never fires the failure notification.
     */
    public static void SetApplicationState(boolean active){
        m_OnApplication = active;
    }

    static boolean m_ScreenOn = true;
    static boolean m_EnableNotification = true;
    static boolean m_OnApplication = true;
    public static void SetEnableNotification(boolean active) {
        m_EnableNotification = active;
    }

    public static void SetMediaPlayers(MediaPlayer[] themediaPlayers){
        mMediaPlayers = themediaPlayers;
    }

    static int m_AppVolime = 0;
    public static void ResetAppVolume(){
        Log.d("Unity","ResetAppVolume:");
    }
    static void SetScreenOffReceuver(Context context){
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(m_ScreenOffReceive, iFilter);
    }
    static void SetScreenOnReceuver(Context context){
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(m_ScreenOnReceive,iFilter);
    }

    static int FAILD_NOTIFICATION_ID=0;
    /**
     * Of these values, DoneFailedNotification uses only the message. The notification object
     * matters only as the non-null gate in the home-button path.
     */
    public static void SetFaildCharactorMessage(String charaMessage,long unixCurrentTime,UnityNotification unityNotification){
        Log.d("Unity","SetFaildCharactorMessage!!!");
        m_HomeButtonReceive.charaMessage = charaMessage;
        m_HomeButtonReceive.unixCurrentTime = unixCurrentTime;
        m_HomeButtonReceive.unityNotification = unityNotification;
        m_HomeButtonReceive.CanBeSentNotification = true;
    }
    /**
     * Re-arms with whatever message and notification were stored last, so a second failure repeats
     * the previous message.
     */
    public static void ActivateFaildCharactorMessage(){
        m_HomeButtonReceive.CanBeSentNotification = true;
    }
    public static void SetSuccessCharactorNotification(long unixCurrentTime,UnityNotification unityNotification)
    {
        Log.d("Unity", "SetSuccessCharactorNotification!!!");
        if (m_EnableNotification) {
            UnityNotificationManager.showNotification(SUCSSES_NOTIFICATION_ID, unityNotification, unixCurrentTime, -1);
        }
    }
    /**
     * Cancels by the same fixed ID that SetSuccessCharactorNotification uses, so it targets the
     * success notification only.
     */
    public static void CancelSuccessCharactorNotification(){
        UnityNotificationManager.cancel(SUCSSES_NOTIFICATION_ID);
    }

    public static void SetScrrenOnState(){
        m_ScreenOn = true;
    }

    /**
     * Clearing the stored state disarms both failure paths until SetFaildCharactorMessage runs
     * again.
     */
    public static void CancelALLNotification(){
        UnityNotificationManager.cancelAll();
        m_HomeButtonReceive.charaMessage = "";
        m_HomeButtonReceive.unityNotification = null;
        m_HomeButtonReceive.CanBeSentNotification = false;
    }
    /**
     * Runs at most once per arming because the flag is cleared at the end. The toast depends on
     * m_EnableNotification, but Unity gets "SendFailure" either way. Synchronized because the
     * monitor's Timer thread and the home-button handler on the main thread both call it.
     */
    public static synchronized void DoneFailedNotification(){
        if(m_HomeButtonReceive.CanBeSentNotification) {
            Log.d("Unity","DoneFailedNotification!!!" + m_Context.getPackageName());

            if (m_EnableNotification) {
                // The monitor calls this on its Timer thread: the toast is shown on the main thread.
                final String charaMessage = m_HomeButtonReceive.charaMessage;
                // The message is copied before posting, so the toast shows the text as of this
                // call even if the stored message changes before the Runnable runs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(m_Context, charaMessage, Toast.LENGTH_SHORT).show();
                    }
                });
                FAILD_NOTIFICATION_ID++;
            }
            UnityPlayer.UnitySendMessage("GameSystemManager", "SendFailure", "");
            // Clearing the flag here, inside the synchronized method, means a monitor tick and a
            // home-button run arriving together produce one failure, not two.
            m_HomeButtonReceive.CanBeSentNotification = false;
        }


    }
}
