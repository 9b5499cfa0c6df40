/*
 * Logs the time and message, then passes the notification to UnityNotificationManager under the
 * caller's key without storing anything.
 */
package jp.rendarix;

import android.util.Log;

import com.takohi.unity.plugins.UnityNotification;
import com.takohi.unity.plugins.UnityNotificationManager;

public class localNotification {
  public void sendNotification(String message, long unixtime,int primary_key,UnityNotification noti ){

      Log.i("Unity","SendNotificationStart="+unixtime+":"+message);
      UnityNotificationManager.showNotification(primary_key,noti,unixtime,-1);
  }
}
