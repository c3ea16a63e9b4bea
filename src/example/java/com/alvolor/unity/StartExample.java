package com.alvolor.unity;

import android.provider.Settings;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.crashlogger.KaCrashLogger;
import com.alvolor.hcframework.localytics.LocalyticsPlugin;
import com.alvolor.hcframework.utils.Utilities;
import com.alvolor.unityplugins.RegionUtility;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would (the manifest's application, Firebase's init provider, the
 * launcher activity), then plays the game's part: calls a few plug-in entry points and prints what
 * the game receives and what analytics' stand-in was told. Run with: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // A device has an Android id; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e6f");
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        System.out.println("Launcher activity: " + activity.getClass().getName());

        // The game's part.
        UserDefaults.putInt("best_score", 42);
        UserDefaults.synchronize();
        System.out.println("UserDefaults best_score: " + UserDefaults.getInt("best_score"));
        System.out.println("Region: " + RegionUtility.getRegion());
        System.out.println("Device id: " + Utilities.getInstance().getAndroidId());
        LocalyticsPlugin.tagEvent("level_started", "{\"level\":\"1\"}");
        LocalyticsPlugin.pauseDataUploading(false);
        LocalyticsPlugin.tagEvent("level_won", "{\"stars\":\"3\"}");
        KaCrashLogger.addTestCrashLog("test crash log");
        KaCrashLogger.sendQueuedLogs();

        for (String tag : new String[] {"Localytics", "Unity"}) {
            System.out.println("== " + tag);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                System.out.println(item.msg);
            }
        }
    }
}
