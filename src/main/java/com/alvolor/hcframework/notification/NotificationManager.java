/*
 * Builds and posts system notifications from push data, and queues the intents of tapped
 * notifications until Unity can receive them. show turns a data Bundle into a notification whose
 * content intent broadcasts to NotificationClickHandler. onClick adds a tapped intent to a static
 * list. That list is flushed as JSON to the Unity object "NotificationController" when
 * EnableSystem is called, or on OnApplicationResume once the system is enabled. All state is
 * static and shared by every caller.
 */
package com.alvolor.hcframework.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.alvolor.hcframework.utils.Utilities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager {
    private static final String NOTIFICATION_CHANNEL_ID = "com.alvolor.hcframework.notification";
    private static final String NOTIFICATION_CHANNEL_NAME = "Notification";

    /**
     * Tapped-notification intents waiting for delivery; onClick fills it and only
     * SendPendingLocalNotificationIntents empties it.
     */
    private static ArrayList<Intent> localNotificationIntents = new ArrayList<Intent>();
    private static boolean paused = false;
    /**
     * Stays false until EnableSystem; before that, a resume does not flush the queue.
     */
    private static boolean enabled = false;

    public static void EnableSystem() {
        enabled = true;
        SendPendingLocalNotificationIntents();
    }

    public static void show(Context context, Bundle dataMap, int requestCode) {
        android.app.NotificationManager notificationManager =
            (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        // Push data holds strings: a missing or non-numeric "id" gives 0. Notifications that share
        // an id replace each other.
        int notificationId = parseId(dataMap.getString("id"));
        String title = dataMap.getString("title");
        String message = dataMap.getString("message");

        // The action embeds the title, so intents for different titles are not equal and their
        // PendingIntents stay separate even with the same request code; a null title gives
        // "notification_title_null".
        Intent intent = new Intent(context, NotificationClickHandler.class);
        intent.putExtra("request_code", requestCode);
        intent.setAction("notification_title_" + title);
        // Copies every push key into the extras, so the intent carries "id", "type" and "value"
        // for the later JSON conversion.
        intent.putExtras(dataMap);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and an equal intent; newer platform versions require the mutability flag to
        // be stated.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent notificationIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);

        int iconID;

        // getIdentifier returns 0 when the resource is not in the app package; Lollipop and later
        // look up drawable "notification_icon", and earlier versions look up mipmap "app_icon".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconID = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        } else {
            iconID = context.getResources().getIdentifier("app_icon", "mipmap", context.getPackageName());
        }


        // Above Marshmallow the platform builder is used; on Oreo and later it also needs a
        // channel, which is created on every call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(iconID)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(notificationIntent)
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Creating a channel whose id already exists does not add a second channel.
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);

                builder.setChannelId(NOTIFICATION_CHANNEL_ID);

            }

            notificationManager.notify(notificationId, builder.build());
        } else {
            // Versions up to Marshmallow use the compat builder and no channel.
            notificationManager.notify(notificationId, new NotificationCompat.Builder(context)
                .setSmallIcon(iconID)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(notificationIntent)
                .setAutoCancel(true)
                .build());
        }
    }

    /**
     * Only queues the intent; nothing reaches Unity until EnableSystem or a later resume while
     * enabled.
     */
    public static void onClick(Intent intent) {
        localNotificationIntents.add(intent);
    }

    public static void OnApplicationResume() {
        paused = false;
        if(enabled) {
            SendPendingLocalNotificationIntents();
        }
    }

    public static void OnApplicationPause() {
        paused = true;
    }

    /**
     * Sends the queued intents in order, then empties the list so none is delivered twice.
     */
    private static void SendPendingLocalNotificationIntents() {
        for (Intent intent : localNotificationIntents) {
            SendUnityNotificationMessage(intent);
        }

        localNotificationIntents.clear();
    }

    private static void SendUnityNotificationMessage(Intent intent) {
        String jsonStr = createJSONStringFromIntent(intent);
        Utilities.getInstance().UnitySendMessage("NotificationController", "OnNotificationReceived", jsonStr);
    }

    /**
     * Produces e.g. {"ID":5,"CustomData":"{\"Type\":\"gift\",\"Value\":\"10\"}"}. CustomData is a
     * JSON string, not a nested object, and it is "{}" unless both "type" and "value" extras
     * exist.
     */
    private static JSONObject createJSONObjectFromIntent(Intent intent) {
        JSONObject json = new JSONObject();

        try {
            json.put("ID", parseId(intent.getStringExtra("id")));

            JSONObject customDataJSON = new JSONObject();

            String type = intent.getStringExtra("type");
            String value = intent.getStringExtra("value");

            if(type != null && value != null) {
                customDataJSON.put("Type", type);
                customDataJSON.put("Value", value);
            }

            json.put("CustomData", customDataJSON.toString());
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * "42" gives 42, while null, "" or "4x" each give 0.
     */
    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String createJSONStringFromIntent(Intent intent) {
        JSONObject json = createJSONObjectFromIntent(intent);

        if(json == null) {
            return "{}";
        }

        return json.toString();
    }
}
