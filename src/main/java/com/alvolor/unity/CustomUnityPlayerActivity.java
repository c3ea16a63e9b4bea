/*
 * Unity player activity that forwards Android lifecycle events to the framework's plugins.
 * Analytics gets both the launch intent and later intents so it can handle opened push
 * notifications. Screen recording and sharing receive activity results, and screen recording also
 * receives permission results and pause/resume. Plugin setup runs after the base onCreate, and
 * plugin teardown runs before the base onDestroy, so each plugin works while the activity is
 * alive.
 */
package com.alvolor.unity;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.alvolor.hcframework.crashlogger.KaCrashLogger;
import com.alvolor.hcframework.iap.IapPlugin;
import com.alvolor.hcframework.localytics.LocalyticsPlugin;
import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.hcframework.screenrecording.ScreenRecordingHandler;
import com.alvolor.hcframework.screenrecording.ScreenRecordingUnityInterface;
import com.alvolor.hcframework.utils.ShareUtils;
import com.zenbevio.ce.a;

public class CustomUnityPlayerActivity extends MessagingUnityPlayerActivity {
    @Override
    protected void onNewIntent (Intent intent) {
        // The base activity handles the intent before analytics sees it.
        super.onNewIntent(intent);

        // getIntent still returns the launch intent here, so the new intent from a notification
        // tap is passed explicitly.
        LocalyticsPlugin.onNewIntent(this, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        a.r(this);
        super.onCreate(savedInstanceState);
        LocalyticsPlugin.setPushRegistraionId(null);
        // Covers a cold start, where the push payload arrives in the launch intent; taps while
        // running arrive through onNewIntent instead.
        LocalyticsPlugin.handlePushNotificationOpened(getIntent());
        KaCrashLogger.init();

        // Initialize Screen Recording Handler
        ScreenRecordingHandler.getInstance().initialize(this);

    }

    // Invoked when 'startActivityForResult' completes
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass result to the screen recording handler
        ScreenRecordingHandler.getInstance().onActivityResult(requestCode, resultCode, data);

        // Both handlers get every result, whatever its request code.
        ShareUtils.onActivityResult(requestCode, data);
    }

    // Invoked when 'requestPermissions' completes
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Pass result to the screen recording handler
        ScreenRecordingHandler.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recording resumes and pauses with the activity, keeping capture limited to when the game
        // is in the foreground.
        ScreenRecordingUnityInterface.resumeRecording();

        NotificationManager.OnApplicationResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ScreenRecordingUnityInterface.pauseRecording();
    }

    @Override
    protected void onDestroy() {
        // Plugins release their resources before super.onDestroy tears down the activity.
        IapPlugin.onActivityDestroy();
        ScreenRecordingHandler.getInstance().onDestroy();
        super.onDestroy();
    }
}
