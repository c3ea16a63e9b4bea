package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here: it holds the current activity
 * and logs each message sent to the game (tag "Unity") instead of delivering it to a scene.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String payload) {
        Log.i("Unity", gameObject + "." + method + ": " + payload);
    }
}
