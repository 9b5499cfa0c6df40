// Stand-in for the Unity engine's UnityPlayer, which the game ships and no registry serves: the host
// sets currentActivity, and UnitySendMessage logs what the engine would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs the call under tag UnityPlayer, unlike Unity, which delivers it to that
     * GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
    }
}
