/*
 * Formats each call as its name followed by its arguments in parentheses, joined by ", " using
 * each argument's string form. For example, setCustomDimension(2, "gold") logs
 * "setCustomDimension(2, gold)" and registerPush() logs "registerPush()"; StartTest matches these
 * strings.
 */
package com.localytics.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics SDK, which no registry serves: each call is logged with its arguments
 * (tag "Localytics") and goes nowhere else.
 */
public final class Localytics {
    private static void log(String call, Object... arguments) {
        StringBuilder sb = new StringBuilder(call).append('(');
        for (int i = 0; i < arguments.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(arguments[i]);
        }
        Log.i("Localytics", sb.append(')').toString());
    }

    public static void integrate(Context context) {
        log("integrate", context);
    }

    public static void pauseDataUploading(boolean paused) {
        log("pauseDataUploading", paused);
    }

    public static void registerPush() {
        log("registerPush");
    }

    public static void setPushRegistrationId(String token) {
        log("setPushRegistrationId", token);
    }

    public static void tagPushReceivedEvent(Bundle bundle) {
        log("tagPushReceivedEvent", bundle);
    }

    public static void setCustomDimension(int index, String value) {
        log("setCustomDimension", index, value);
    }

    public static void setPrivacyOptedOut(boolean optedOut) {
        log("setPrivacyOptedOut", optedOut);
    }

    public static void setCustomerId(String customerId) {
        log("setCustomerId", customerId);
    }

    public static void openSession() {
        log("openSession");
    }

    public static void closeSession() {
        log("closeSession");
    }

    public static void upload() {
        log("upload");
    }

    public static void handlePushNotificationOpened(Intent intent) {
        log("handlePushNotificationOpened", intent);
    }

    public static void handleTestMode(Intent intent) {
        log("handleTestMode", intent);
    }

    public static void setInAppMessageDisplayActivity(Activity activity) {
        log("setInAppMessageDisplayActivity", activity);
    }

    public static void dismissCurrentInAppMessage() {
        log("dismissCurrentInAppMessage");
    }

    public static void clearInAppMessageDisplayActivity() {
        log("clearInAppMessageDisplayActivity");
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        log("onNewIntent", activity, intent);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        log("tagEvent", eventName, attributes);
    }

    public static void setTestModeEnabled(boolean enabled) {
        log("setTestModeEnabled", enabled);
    }

    public static void setLoggingEnabled(boolean enabled) {
        log("setLoggingEnabled", enabled);
    }
}
