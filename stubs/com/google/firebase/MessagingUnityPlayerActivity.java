package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for the Unity activity of Firebase's Unity SDK, which no registry serves: a plain
 * Unity activity.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
