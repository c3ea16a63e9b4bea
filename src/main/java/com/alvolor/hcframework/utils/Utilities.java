/*
 * Links Android plugin code to the Unity player through reflection and posts local notifications.
 * One lazily created shared instance caches the Unity activity, which the device-id, debug-flag
 * and string-resource helpers rely on. The device id is read from system settings once and then
 * persisted through UserDefaults. For notifications, getNotificationPendingIntent builds the tap
 * action. buildNotification turns it into a posted notification, using getNotification and
 * registering the channel first on API 26+.
 */
package com.alvolor.hcframework.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alvolor.hcframework.core.UserDefaults;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Utilities {

    /**
     * Created on the first getInstance call and shared by every caller, together with the cached
     * activity below.
     */
    private static Utilities instance;
    /**
     * Set only by getUnityActivity and read directly by getString; it stays null until a lookup
     * succeeds and is never refreshed afterwards.
     */
    private Activity unityActivity;
    private static final String TAG = "HCFramework";
    private static final String USER_UDID = "userUdid";

    public static final String NOTIFICATION_CHANNEL_ID = "HCFrameworkNotificationChannel";
    /**
     * The channel name users see in system notification settings is the log tag.
     */
    private static final CharSequence CHANNEL_NAME = TAG;

    public static Utilities getInstance() {

        if (instance == null) {
            instance = new Utilities();
        }
        return instance;
    }

    public Activity getUnityActivity() {
        // A failed lookup leaves the field null, so the next call tries the reflection again.
        if (unityActivity == null) {
            try {
                Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field currentActivityField = unityPlayerClass.getDeclaredField("currentActivity");
                // Field.get ignores its argument when the field is static, so passing the class
                // object just reads the static value.
                unityActivity = (Activity) currentActivityField.get(unityPlayerClass);
            } catch (Exception ex) {
                Log.e(TAG, "Get UnityActivity error! error=" + ex.getMessage());
            }
        }
        return unityActivity;
    }

    public void UnitySendMessage(String gameObject, String method, String param) {

        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // Any reflection or invocation failure is only logged, so the message is dropped
            // without reaching Unity.
            unitySendMessageMethod.invoke(getUnityActivity(), gameObject, method, param);
        } catch (Exception ex) {
            Log.e(TAG, "UnitySendMessage error! error=" + ex.getMessage());
        }
    }

    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        // A stored id under "userUdid" takes precedence, so once one has been saved every call
        // returns that same string.
        String customAndroidId = UserDefaults.getString(USER_UDID, "");
        if (!customAndroidId.isEmpty()) {
            return customAndroidId;
        }
        Context context = getUnityActivity();
        String newAndroidId = "";
        if (context!= null) {
            // Persisting and synchronizing right away lets later calls, and later launches, skip
            // the settings lookup.
            newAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            UserDefaults.putString(USER_UDID, newAndroidId);
            UserDefaults.synchronize();
        } else {
            // Nothing is stored on this path, so an empty string is returned and the next call
            // retries.
            Log.e(TAG, "error failed to get id context is missing");
        }

        return newAndroidId;
    }

    public boolean isDebug() {
        try {
            // The class name comes from the package, e.g. "com.example.game" gives
            // "com.example.game.BuildConfig". A null activity throws here, and the catch turns
            // that into false like any other failure.
            Class<?> c = Class.forName(getUnityActivity().getPackageName() + ".BuildConfig");
            Field buildConfigDebugField = c.getField("DEBUG");
            // getField finds only public fields, and get(null) reads a static one.
            return (boolean) buildConfigDebugField.get(null);
        } catch (Exception ex) {
            Log.e(TAG, "Get BuildConfig.DEBUG error! error=" + ex.getMessage());
            return false;
        }
    }

    /**
     * Builds an intent that reopens the app's launcher activity with the "appLaunchType" extra set
     * to appLaunchType. Returns null when the package or its launch intent cannot be resolved.
     */
    public PendingIntent getNotificationPendingIntent(Context context, String appLaunchType, int requestCode) {

        String packageName = null;
        // FLAG_CANCEL_CURRENT drops an older PendingIntent with the same request code.
        // FLAG_IMMUTABLE keeps the extra set below from being altered by whoever sends it.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageName error=" + e.getMessage());
        }

        if (packageName == null) {
            return null;
        }

        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (notificationIntent == null) {
            return null;
        }
        notificationIntent.putExtra("appLaunchType", appLaunchType);
        // setFlags replaces every flag the launch intent carried. With only SINGLE_TOP, a tap
        // while the activity is on top goes to its onNewIntent instead of creating a new instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each request code gets its own PendingIntent. FLAG_CANCEL_CURRENT replaces an existing
        // one with the same code, so the new extra takes effect.
        return PendingIntent.getActivity(context, requestCode, notificationIntent, flags);
    }

    public static void buildNotification(Context context, String contentTitle, String contentText, PendingIntent contentIntent, int notificationId) {

        // The icon is the drawable "notification_icon" on API 21+ and the mipmap "app_icon" before
        // that; getIdentifier yields 0 when the name is absent.
        final boolean lollipopOrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        Resources r = context.getResources();
        int id = lollipopOrNewer ? r.getIdentifier("notification_icon", "drawable", context.getPackageName())
                : r.getIdentifier("app_icon", "mipmap", context.getPackageName());

        // created notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the icon id above goes unused, since getNotification builds the
            // notification and resolves its own icon.
            Notification notification = getNotification(context, contentTitle, contentText, contentIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel must exist before notify or the notification is not shown on API 26+.
            // Re-creating a channel with the same id keeps the existing one.
            setNotificationChannel(notificationManager);
            if (notificationManager != null) {
                // Posting again with the same notificationId replaces the earlier notification
                // instead of adding one.
                notificationManager.notify(notificationId, notification);
            }
        } else {
            // Below API 26 the compat builder plays the default sound, and auto-cancel removes the
            // notification when it is tapped.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(id)
                            .setContentTitle(contentTitle)
                            .setContentText(contentText)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(contentText))
                            .setContentIntent(contentIntent)
                            .setDefaults(NotificationCompat.DEFAULT_SOUND)
                            .setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Below API 26 this call does nothing.
            setNotificationChannel(notificationManager);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, mBuilder.build());
            }
        }
    }

    /**
     * Returns null below API 26; buildNotification calls it only on API 26+, where the channel id
     * is required.
     */
    public static Notification getNotification(Context context, String contentTitle, String contentText, PendingIntent contentIntent) {
        final boolean lollipopOrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        Resources r = context.getResources();
        int id = lollipopOrNewer ? r.getIdentifier("notification_icon", "drawable", context.getPackageName())
                : r.getIdentifier("app_icon", "mipmap", context.getPackageName());

        // Both version branches build the same notification, tied to NOTIFICATION_CHANNEL_ID and
        // dismissed on tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            return new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(contentTitle)
                    .setSmallIcon(id)
                    .setContentText(contentText)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(contentText))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            return new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(contentTitle)
                    .setSmallIcon(id)
                    .setContentText(contentText)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(contentText))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .build();

        } else {
            return null;
        }
    }

    private static void setNotificationChannel(NotificationManager notificationManager) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // IMPORTANCE_DEFAULT lets the notification make a sound without popping up as a
            // heads-up banner.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, importance);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
    }

    public String getString(int resourceId) {

        // Reads the cached field directly, so a successful getUnityActivity call must come first.
        return unityActivity.getResources().getString(resourceId);
    }
}
