/*
 * Counts started activities to tell when the app as a whole enters or leaves the foreground, and
 * forwards those edges to LocalyticsPlugin. Start is forwarded only when the count goes from zero
 * to one, and stop only when it falls back to zero. Resume and pause are forwarded for every
 * activity.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvolor.hcframework.localytics.LocalyticsPlugin;

// This class logs through Log directly instead of DebugLog.
public class KaActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    private final String TAG = "KaLifeCycle";
    private int mActivityCounter = 0;

    private boolean isAppInForeground() {
        return mActivityCounter > 0;
    }

    private void incrementActivityCounter() {
        mActivityCounter++;
    }

    private void decrementActivityCounter() {
        // Keeps the count from going negative if a stop arrives without a matching start; that
        // case is logged instead.
        if (mActivityCounter > 0) {
            mActivityCounter--;
        } else {
            Log.e(TAG, "Something is wrong, please fix.");
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Checked before incrementing, so only the first started activity counts as entering the
        // foreground.
        if (!isAppInForeground()) {
            LocalyticsPlugin.onActivityStarted(activity);
        }

        incrementActivityCounter();
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        LocalyticsPlugin.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        LocalyticsPlugin.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Decremented before the check, so the last activity to stop sees zero and reports the app
        // leaving.
        decrementActivityCounter();

        if (isAppInForeground()) {
            return;
        }

        LocalyticsPlugin.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
