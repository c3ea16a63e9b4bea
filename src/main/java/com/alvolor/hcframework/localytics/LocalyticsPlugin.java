/*
 * Wraps the Localytics SDK in static methods that the app calls from startup, push handling and
 * activity callbacks. integrate() must run first, and it does nothing for a user who has opted
 * out; until it sets mIsInitialized, most methods return without calling the SDK. While uploading
 * is paused, the push token, the newest new-intent pair and tagged events are held in static
 * fields or a UserDefaults string set, and activity callbacks skip session handling. Calling
 * pauseDataUploading(false) after integrate() runs postInitialization() once, which sets the
 * customer id, opens a session, replays what was held and uploads.
 */
package com.alvolor.hcframework.localytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.utils.DebugLog;
import com.alvolor.hcframework.utils.Utilities;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LocalyticsPlugin
{
    private static final String TAG = "LocalyticsPlugin";

    //region LOCALYTICS CUSTIMIZATION SETUP
    private static final String LOCALYTICS_OPT_OUT_KEY = "ALVOLOR_LOCALYTICS_OPT_OUT";
    //endregion

    private static Context CONTEXT = null;
    /**
     * Set only by integrate(); while false, the guarded methods return at once, so a user opted
     * out at launch gets no calls from them for the whole process.
     */
    private static boolean mIsInitialized = false;

    private final static String LOCALYTICS_EVENT_CACHE_KEY = "ALVOLOR_LOCALYTICS_EVENT_CACHE";

    /**
     * While true, tokens, new intents and events are held for postInitialization(), and the
     * activity callbacks skip session handling.
     */
    private static boolean mUploadingPaused = false;
    /**
     * Only the newest held value is kept: a second token, or a second activity and intent pair,
     * received while paused replaces the first.
     */
    private static String mCachedPushToken = null;
    private static Intent mCachedIntent = null;
    private static Activity mCachedActivity = null;
    /**
     * Keeps the null-token registerPush() call to at most once per process.
     */
    private static boolean mDidRegisterForPush = false;
    /**
     * Set at the end of postInitialization() so the replay happens once; an early return because
     * integrate() had not run leaves it false, and a later unpause can still do the work.
     */
    private static boolean mIsPostInitialized = false;

    public static void integrate(Application application, boolean uploadingPaused)
    {
        // Read before anything else: for an opted-out user, CONTEXT stays null and mIsInitialized
        // stays false.
        boolean isOptOut = UserDefaults.getBoolean(LOCALYTICS_OPT_OUT_KEY, false);

        if (isOptOut)
        {
            // Opt Out User, return
            return;
        }

        CONTEXT = application;
        mUploadingPaused = uploadingPaused;
        Localytics.pauseDataUploading(uploadingPaused);
        Localytics.integrate(CONTEXT); // Call integrate before use any Localyitcs api.
        mIsInitialized = true;
    }

    public static void setPushRegistraionId(String token)
    {
        if (!mIsInitialized)
        {
            return;
        }

        // Later null tokens are ignored entirely; a non-null token is never affected by
        // mDidRegisterForPush.
        if (token == null)
        {
            if(!mDidRegisterForPush)
            {
                //if the first push registration request has nil as token, still call localytics.registerPush()
                mDidRegisterForPush = true;
                Localytics.registerPush();
            }

            return;
        }

        // The token waits here until postInitialization() sends it with setPushRegistrationId().
        if (mUploadingPaused)
        {
            mCachedPushToken = token;
            return;
        }

        if(CONTEXT == null)
        {
            return;
        }
        Localytics.integrate(CONTEXT); // just in case when integrate not call on start.

        Localytics.setPushRegistrationId(token);
    }

    public static void tagPushReceivedEvent(Bundle bundle)
    {
        if (!mIsInitialized)
        {
            return;
        }

        Localytics.tagPushReceivedEvent(bundle);
    }

    public static void setCustomDimension(int index, String data)
    {
        if (!mIsInitialized)
        {
            return;
        }

        Localytics.setCustomDimension(index, data);
    }

    public static void setPrivacyOptedOut(boolean optedOut)
    {
        // Stored even when an earlier opt-out kept integrate() from running, so that opting back
        // in takes effect on the next launch.
        UserDefaults.putBoolean(LOCALYTICS_OPT_OUT_KEY, optedOut);
        UserDefaults.synchronize();

        if (!mIsInitialized)
        {
            return;
        }

        Localytics.setPrivacyOptedOut(optedOut);
    }

    public static void pauseDataUploading(boolean paused)
    {
        // Not guarded by mIsInitialized, so this reaches the SDK even before integrate();
        // integrate() later overwrites the flag with its own argument.
        mUploadingPaused = paused;

        Localytics.pauseDataUploading(paused);

        // mUploadingPaused is already false when postInitialization() runs, so its replayed
        // onNewIntent() call is handled rather than cached again.
        if (!paused)
        {
            postInitialization();
        }
    }

    private static void postInitialization()
    {
        if (mIsPostInitialized)
        {
            return;
        }

        if (!mIsInitialized)
        {
            return;
        }

        // The customer id and session come first, then the held token, intent and events, then a
        // single upload().
        Localytics.setCustomerId(Utilities.getInstance().getAndroidId()); 
        Localytics.openSession();

        if (mCachedPushToken != null)
        {
            Localytics.setPushRegistrationId(mCachedPushToken);
            mCachedPushToken = null;
        }

        if (mCachedIntent != null && mCachedActivity != null)
        {
            onNewIntent(mCachedActivity, mCachedIntent);
            mCachedActivity = null;
            mCachedIntent = null;
        }

        // Each cached entry is JSON text holding Name and Attributes; it is parsed back into that
        // two-key map and tagged. The key is removed only after every entry has been tagged.
        Set<String> events = UserDefaults.getStringSet(LOCALYTICS_EVENT_CACHE_KEY);

        if (events != null && events.size() > 0)
        {
            for (String event : events)
            {
                Map<String, String> finalEvent = convertJSONToMap(event);
                tagEvent(finalEvent);
            }
            UserDefaults.remove(LOCALYTICS_EVENT_CACHE_KEY);
            UserDefaults.synchronize();
        }

        Localytics.upload();
        mIsPostInitialized = true;
    }

    //region Push Notification Channel Handler
    private static final String ENABLE_LOCALYTICS_PUSH_KEY = "ALVOLOR_ENABLE_LOCALYTICS_PUSH";

    public static void setEnablePushNotification(boolean value)
    {
        try
        {
            // The choice is stored first, so isPushEnabled() reflects it even if the topic call
            // below throws or fails.
            UserDefaults.putBoolean(ENABLE_LOCALYTICS_PUSH_KEY, value);
            UserDefaults.synchronize();

            // true unsubscribes from the "news" topic and false subscribes to it; a failed task is
            // only logged and the stored value stays as set.
            if (value)
            {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("news")
                    .addOnCompleteListener(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<Void> task)
                        {
                            if (!task.isSuccessful())
                            {
                                DebugLog.d(TAG, "news unsubscribe failed");
                            }
                        }
                    });
            }
            else
            {
                FirebaseMessaging.getInstance().subscribeToTopic("news")
                    .addOnCompleteListener(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<Void> task)
                        {
                            if (!task.isSuccessful())
                            {
                                DebugLog.d(TAG, "news subscribe failed");
                            }
                        }
                    });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static boolean isPushEnabled()
    {
        // Returns true until setEnablePushNotification() has stored a value.
        return UserDefaults.getBoolean(ENABLE_LOCALYTICS_PUSH_KEY, true);
    }
    //endregion

    //region Push Notification Handler
    public static void handlePushNotificationOpened(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        if (!mIsInitialized)
        {
            return;
        }

        Localytics.handlePushNotificationOpened(intent);
    }

    //endregion



    //region Activity life cycle handlers

    public static void onActivityStarted(Activity activity)
    {
        if (!mIsInitialized)
        {
            return;
        }

        // Unlike onNewIntent(), activity callbacks are not cached while paused; sessions opened or
        // closed during the pause are skipped.
        if (mUploadingPaused)
        {
            return;
        }

        // Pairs with onActivityStopped(): one opens a session and the other closes it, each
        // followed by an upload.
        Localytics.openSession();
        Localytics.upload();
    }

    public static void onActivityResumed(Activity activity)
    {
        if (!mIsInitialized)
        {
            return;
        }

        if (mUploadingPaused)
        {
            return;
        }

        Localytics.setInAppMessageDisplayActivity(activity);
        // Both calls read the activity's own getIntent(), not an intent passed to onNewIntent().
        Localytics.handleTestMode(activity.getIntent());
        Localytics.handlePushNotificationOpened(activity.getIntent());
    }

    public static void onActivityPaused(Activity activity)
    {
        if (!mIsInitialized)
        {
            return;
        }

        if (mUploadingPaused)
        {
            return;
        }

        Localytics.dismissCurrentInAppMessage();
        Localytics.clearInAppMessageDisplayActivity();
    }

    public static void onActivityStopped(Activity activity)
    {
        if (!mIsInitialized)
        {
            return;
        }

        if (mUploadingPaused)
        {
            return;
        }

        Localytics.closeSession();
        Localytics.upload();
    }

    public static void onNewIntent(Activity activity, Intent intent)
    {
        if (!mIsInitialized)
        {
            return;
        }

        if (mUploadingPaused)
        {
            mCachedActivity = activity;
            mCachedIntent = intent;
            return;
        }

        handlePushNotificationOpened(intent);
        Localytics.onNewIntent(activity, intent);
    }

    //endregion

    //region Tag Event Helpers

    private static void tagEvent(Map<String, String> event)
    {
        if (!mIsInitialized)
        {
            return;
        }

        // Expects the two-key map built by the public tagEvent(); a missing Attributes entry or
        // bad JSON gives an empty attribute map, and the event is still tagged.
        String eventName = event.get("Name");
        String JSONAttributes = event.get("Attributes");
        HashMap<String, String> attributes = convertJSONToMap(JSONAttributes);
        // The builder only feeds the debug log; Localytics receives the name and the parsed map.
        StringBuilder sb = new StringBuilder();
        sb.append("TagEvent : " + eventName + "\n");
        sb.append("Attributes: ");

        for (HashMap.Entry<String, String> entry : attributes.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();

            sb.append("Key : ");
            sb.append(key);
            sb.append(" , Value : ");
            sb.append(value);
            sb.append("\n");
        }

        DebugLog.d(TAG, sb.toString());
        Localytics.tagEvent(eventName, attributes);
    }

    public static void tagEvent(String eventName, String jsonAttributes)
    {
        if (!mIsInitialized)
        {
            return;
        }

        // Attributes stay JSON text inside the map and are parsed only in the private tagEvent(),
        // on the live path or during replay.
        Map<String, String> data = new HashMap<String, String>();
        data.put("Name", eventName);
        data.put("Attributes", jsonAttributes);
        // For tagEvent("Level", "{\"score\":5}") the cached string looks like
        // {"Name":"Level","Attributes":"{\"score\":5}"}, and the replay later tags Level with
        // score mapped to "5".
        JSONObject json = new JSONObject(data);

        String jsonString = json.toString();

        if (mUploadingPaused)
        {
            // Held in UserDefaults rather than memory, so events tagged while paused are kept for
            // a postInitialization() in a later process too.
            UserDefaults.addToStringSet(LOCALYTICS_EVENT_CACHE_KEY, jsonString, 50);
            UserDefaults.synchronize();
        }
        else
        {
            tagEvent(data);
        }
    }

    private static HashMap<String, String> convertJSONToMap(String JSONString)
    {
        HashMap<String, String> attributes = new HashMap<String, String>();

        try
        {
            // getString() returns each value as text, so numbers and booleans arrive as strings
            // such as "5" or "true".
            JSONObject jsonObj = new JSONObject(JSONString);
            Iterator<String> keys=jsonObj.keys();

            while(keys.hasNext())
            {
                String key=keys.next();
                String value=jsonObj.getString(key);
                attributes.put(key,value);
            }
        }
        catch (Exception e)
        {
            // A null or malformed string ends up here; the returned map holds only the keys read
            // before the error, often none.
            e.printStackTrace();
        }

        return attributes;
    }

    public static void enableDebugMode()
    {
        if (!mIsInitialized)
        {
            return;
        }

        // Turns on both test mode and SDK logging.
        Localytics.setTestModeEnabled(true);
        Localytics.setLoggingEnabled(true);
    }

    //endregion
}
