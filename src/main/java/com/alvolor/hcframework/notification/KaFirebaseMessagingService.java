/*
 * Receives Firebase Cloud Messaging callbacks. Each new registration token goes to
 * LocalyticsPlugin, and incoming data messages become system notifications. handleFirebaseMessage
 * copies the data map into a Bundle and drops messages that carry "hc", as well as "ll" messages
 * while Localytics push is off. Each remaining message is tagged as received if it has message
 * text, then shown through NotificationManager with a request code read from the "ll" JSON.
 */
package com.alvolor.hcframework.notification;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvolor.hcframework.localytics.LocalyticsPlugin;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KaFirebaseMessagingService
    extends FirebaseMessagingService {
    private static final String TAG = "HCFramework";

    /**
     * Fallback request code that getRequestCode returns when there is no "ll" entry or it cannot
     * be read.
     */
    private static final int NON_EXISTING_REQUEST_CODE = 1;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.i(TAG, "KaFirebaseMessagingService.onNewToken: " + token);

        setFirebaseToken(token);
    }

    public static void setFirebaseToken(@NonNull String token) {
        LocalyticsPlugin.setPushRegistraionId(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        handleFirebaseMessage(this.getApplicationContext(), remoteMessage);
    }

    /**
     * Static and public, so it can be called with any context and not only from onMessageReceived.
     */
    public static void handleFirebaseMessage(Context applicationContext, RemoteMessage remoteMessage) {
        Map<String, String> dataMap = remoteMessage.getData();

        if (dataMap == null) {
            return;
        }

        Bundle bundle = createBundleFromMap(dataMap);

        //messages carrying "hc" are not shown here
        if (bundle.containsKey("hc")) {
            return;
        }

        // A message carrying "ll" is dropped while Localytics push is disabled; messages without
        // it are shown regardless.
        if (bundle.containsKey("ll") && !LocalyticsPlugin.isPushEnabled()) {
            return;
        }

        showNotification(applicationContext, bundle);
    }

    private static void showNotification(Context context, Bundle notificationBundle) {
        trackPushMessage(notificationBundle);
        NotificationManager.show(context, notificationBundle, getRequestCode(notificationBundle));
    }

    private static Bundle createBundleFromMap(Map<String, String> dataMap) {
        if (dataMap == null) {
            return new Bundle(0);
        }

        Bundle result = new Bundle(dataMap.size());

        for (Map.Entry<String, String> item : dataMap.entrySet()) {
            result.putString(item.getKey(), item.getValue());
        }

        return result;
    }

    /**
     * Only messages with non-empty "message" text are tagged as received in Localytics; the
     * notification is shown either way.
     */
    private static void trackPushMessage(Bundle dataMap) {
        String message = dataMap.getString("message");

        if (TextUtils.isEmpty(message)) {
            return;
        }

        LocalyticsPlugin.tagPushReceivedEvent(dataMap);
    }

    private static int getRequestCode(Bundle dataMap) {
        if (dataMap == null) {
            return NON_EXISTING_REQUEST_CODE;
        }

        if (!dataMap.containsKey("ll")) {
            return NON_EXISTING_REQUEST_CODE;
        }

        // "ll" must hold a JSON object with an integer "ca": {"ca":42} gives 42, while invalid
        // JSON or a missing "ca" throws JSONException and falls through to 1.
        try {
            JSONObject llObject = new JSONObject(dataMap.getString("ll"));
            return llObject.getInt("ca");
        } catch (JSONException e) {
            Log.e(TAG, "getRequestCode error=" + e.getMessage());
        }

        return NON_EXISTING_REQUEST_CODE;
    }
}
