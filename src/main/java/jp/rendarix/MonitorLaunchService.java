package jp.rendarix;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls every two seconds whether this app's own process reports IMPORTANCE_SERVICE, and if so runs
 * the failure path in PluginConnector.
 */
public class MonitorLaunchService extends Service {
     
    private Timer timer;
     
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
             
        // A second start replaces the running timer instead of leaving it polling.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // First run is immediate (delay 0), then every 2000 ms on the Timer's own thread, not the
        // main thread.
        timer.scheduleAtFixedRate(new TimerTask() {
             
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void run() {
                boolean isInactive = getForegroundAppInfo();
                if (isInactive ) {
                    PluginConnector.DoneFailedNotification();
                }
                 
            }
        }, 0, 2000);
        // START_STICKY asks the system to restart the service if it is killed, so polling resumes.
        return START_STICKY;
     
    }
    /**
     * Compares against the service's own package name, so it also works when the system restarts
     * the sticky service in a fresh process before SetUpHomeButtonReceuver has run.
     */
    public boolean getForegroundAppInfo() {
        boolean isInactive = false;
        final ActivityManager activityManager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> appInfoList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appInfo : appInfoList) {
            Log.d("Unity", "MonitorLaunchService:" + appInfo.processName  + ":" + appInfo.importance + ":"+ getPackageName());
            boolean isBelleno = appInfo.processName.equals(getPackageName());
            Log.d("Unity","isBelleno:"+ isBelleno);
            // Only an entry matching this package with importance exactly IMPORTANCE_SERVICE sets the
            // result; any other importance leaves it false.
            if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE && isBelleno) {
                Log.d("Unity","ここに失敗処理を起動させる処理");   
                isInactive = true;
            }
     
        }
        return isInactive;
    }
    private boolean isRunningService(final String processName) {
 
        boolean isRunning = false;
 
        if (processName != null) {
            final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            final List<ActivityManager.RunningServiceInfo> serviceInfoList = manager.getRunningServices(Integer.MAX_VALUE);
 
            for (final ActivityManager.RunningServiceInfo serviceInfo : serviceInfoList) {
                if (serviceInfo.process.equals(processName)) {
                    isRunning = true;
                    break;
                }
            }
        }
 
        return isRunning;
    }
     
    @Override
    public void onDestroy() {
         
        // onDestroy can run without onStartCommand having created a timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
         
    }
}
