package com.alvolor.unity;

import android.app.Application;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.localytics.LocalyticsPlugin;
import com.alvolor.hcframework.utils.KaActivityLifecycleCallback;

/**
 * The manifest's application. Readies the key-value store, the lifecycle forwarding and analytics
 * before the Unity activity starts.
 */
public class CustomUnityApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Every UserDefaults call, and KaCrashLogger.init in the activity, needs it first.
        UserDefaults.init(this);
        registerActivityLifecycleCallbacks(new KaActivityLifecycleCallback());
        // Starts paused: the game's first pauseDataUploading(false) runs the post-initialization.
        LocalyticsPlugin.integrate(this, true);
    }
}
