/*
 * Checks that while analytics is paused, as it is after start, events, push tokens, new intents
 * and lifecycle changes do not reach it at all. The first pauseDataUploading(false) then replays
 * them in a fixed order; later pauses and unpauses log only themselves.
 */
package com.alvolor.hcframework.localytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.alvolor.TestApp;
import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.unity.CustomUnityPlayerActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReplayTest {
    @Test
    public void whatComesWhilePausedIsReplayedOnTheFirstUnpauseOnly() {
        ActivityController<CustomUnityPlayerActivity> controller = TestApp.start();
        // What start logged is the baseline; nothing done while paused may add to it.
        List<String> startLogs = TestApp.logs("Localytics");

        LocalyticsPlugin.tagEvent("level_won", "{\"stars\":\"3\"}");
        LocalyticsPlugin.tagEvent("level_won", "{\"stars\":\"3\"}");
        LocalyticsPlugin.tagEvent("shop_opened", "not json");
        LocalyticsPlugin.setPushRegistraionId("old-token");
        LocalyticsPlugin.setPushRegistraionId("new-token");
        controller.newIntent(new Intent("first"));
        controller.newIntent(new Intent("second"));
        controller.pause().stop().restart().resume();
        assertEquals(startLogs, TestApp.logs("Localytics"));

        ShadowLog.clear();
        LocalyticsPlugin.pauseDataUploading(false);
        List<String> replay = TestApp.logs("Localytics");
        String activity = controller.get().toString();
        // The replay runs in this order: the unpause, the customer id from the Android id, a new
        // session, only the latest token, then only the latest new intent, both as a push open and
        // as onNewIntent. The cached events and the upload follow.
        assertEquals(List.of("pauseDataUploading(false)", "setCustomerId(" + TestApp.ANDROID_ID + ")", "openSession()",
                "setPushRegistrationId(new-token)", "handlePushNotificationOpened(Intent { act=second })",
                "onNewIntent(" + activity + ", Intent { act=second })"), replay.subList(0, 6));
        // The cache is a set: the duplicate collapsed; attributes that are not JSON become none.
        assertEquals(Set.of("tagEvent(level_won, {stars=3})", "tagEvent(shop_opened, {})"), new HashSet<>(replay.subList(6, 8)));
        assertEquals(List.of("upload()"), replay.subList(8, replay.size()));
        // The event cache kept under this key is removed once replayed.
        assertFalse(UserDefaults.contains("ALVOLOR_LOCALYTICS_EVENT_CACHE"));

        ShadowLog.clear();
        LocalyticsPlugin.pauseDataUploading(true);
        // There is no second replay: nothing but the two pause calls is logged.
        LocalyticsPlugin.pauseDataUploading(false);
        assertEquals(List.of("pauseDataUploading(true)", "pauseDataUploading(false)"), TestApp.logs("Localytics"));
    }
}
