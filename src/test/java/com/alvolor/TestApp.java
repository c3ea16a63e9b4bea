package com.alvolor;

import android.os.Environment;
import android.provider.Settings;

import com.alvolor.hcframework.utils.Utilities;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The device's and Android's part of a start, which Robolectric leaves out, and what the stand-ins
 * logged.
 */
public final class TestApp {
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    /**
     * Robolectric has made the manifest's application; this runs Firebase's init provider, which it
     * does not start by itself, then the launcher activity, on a device with an Android id and
     * mounted external storage. Utilities keeps the first Unity activity for the whole process,
     * which each test's app is to it: that is forgotten first.
     */
    public static ActivityController<CustomUnityPlayerActivity> start() {
        try {
            Field cachedActivity = Utilities.class.getDeclaredField("unityActivity");
            cachedActivity.setAccessible(true);
            cachedActivity.set(Utilities.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        return Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
    }

    /**
     * What a tag logged: "Unity" for what the game receives, "Localytics" for what analytics was
     * told.
     */
    public static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
