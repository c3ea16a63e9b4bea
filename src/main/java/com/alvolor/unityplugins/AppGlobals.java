package com.alvolor.unityplugins;

import android.app.Activity;
import android.app.Application;

import com.alvolor.hcframework.utils.Utilities;

/**
 * The application of the Unity activity.
 */
public final class AppGlobals {
    /**
     * @return the Unity activity's application, or null while there is no Unity activity.
     */
    public static Application getApplication() {
        Activity unityActivity = Utilities.getInstance().getUnityActivity();
        return unityActivity == null ? null : unityActivity.getApplication();
    }
}
