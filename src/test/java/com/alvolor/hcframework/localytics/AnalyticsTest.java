/*
 * Checks, with analytics already unpaused, that LocalyticsPlugin forwards events, dimensions,
 * debug mode and opened pushes at once. It also checks that a session opens on the first activity
 * start and closes on the last stop, and that a stored opt-out makes the next integrate do
 * nothing.
 */
package com.alvolor.hcframework.localytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alvolor.TestApp;
import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.unity.CustomUnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private ActivityController<CustomUnityPlayerActivity> controller;

    @Before
    public void startAndUnpause() {
        controller = TestApp.start();
        // Unpausing here and clearing the log leaves each test only the calls it causes itself.
        LocalyticsPlugin.pauseDataUploading(false);
        ShadowLog.clear();
    }

    @Test
    public void tagEventReachesAnalyticsAtOnce() {
        LocalyticsPlugin.tagEvent("level_won", "{\"stars\":\"3\"}");
        // Attributes that are not JSON arrive as an empty map instead of being dropped.
        LocalyticsPlugin.tagEvent("shop_opened", "not json");

        assertEquals(List.of("tagEvent(level_won, {stars=3})", "tagEvent(shop_opened, {})"), TestApp.logs("Localytics"));
    }

    @Test
    public void firstStartOpensAndLastStopClosesTheSession() {
        String first = controller.get().toString();
        // Stopping the only started activity ends the session: in-app messages are dismissed and
        // detached, then the session closes and uploads.
        controller.pause().stop();
        assertEquals(List.of("dismissCurrentInAppMessage()", "clearInAppMessageDisplayActivity()", "closeSession()", "upload()"),
                TestApp.logs("Localytics"));

        ShadowLog.clear();
        controller.restart().resume();
        // Started while the first is running, so the first's stop below is not the last stop and
        // closes no session.
        ActivityController<CustomUnityPlayerActivity> second = Robolectric.buildActivity(CustomUnityPlayerActivity.class).create().start();
        controller.pause().stop();
        String launch = controller.get().getIntent().toString();
        // The restart opens and uploads a session and reattaches in-app messages to the first
        // activity, whose launch intent goes to test mode and push-open handling.
        assertEquals(List.of("openSession()", "upload()", "setInAppMessageDisplayActivity(" + first + ")",
                "handleTestMode(" + launch + ")", "handlePushNotificationOpened(" + launch + ")",
                // the second activity's onCreate hands on its launch intent
                "handlePushNotificationOpened(" + launch + ")", "dismissCurrentInAppMessage()", "clearInAppMessageDisplayActivity()"), TestApp.logs("Localytics"));

        ShadowLog.clear();
        // Stopping the second activity, now the only started one, closes the session.
        second.stop();
        assertEquals(List.of("closeSession()", "upload()"), TestApp.logs("Localytics"));
    }

    @Test
    public void dimensionsDebugModeAndOpenedPushReachAnalytics() {
        LocalyticsPlugin.setCustomDimension(2, "gold");
        // This one call becomes two: test mode and logging.
        LocalyticsPlugin.enableDebugMode();
        // The null intent is ignored; only the non-null open is logged.
        LocalyticsPlugin.handlePushNotificationOpened(null);
        LocalyticsPlugin.handlePushNotificationOpened(new Intent("opened"));

        assertEquals(List.of("setCustomDimension(2, gold)", "setTestModeEnabled(true)", "setLoggingEnabled(true)",
                "handlePushNotificationOpened(Intent { act=opened })"), TestApp.logs("Localytics"));
    }

    @Test
    public void optOutIsStoredSoTheNextIntegrateReturnsEarlyUntilOptedBackIn() throws Exception {
        LocalyticsPlugin.setPrivacyOptedOut(true);
        assertEquals(List.of("setPrivacyOptedOut(true)"), TestApp.logs("Localytics"));
        assertTrue(UserDefaults.getBoolean("ALVOLOR_LOCALYTICS_OPT_OUT"));

        // The next launch's process, whose integrate returns early.
        Field initialized = LocalyticsPlugin.class.getDeclaredField("mIsInitialized");
        initialized.setAccessible(true);
        // Clearing the flag is what a new process sees; integrate then finds the stored opt-out
        // and logs nothing.
        initialized.set(null, false);
        ShadowLog.clear();
        LocalyticsPlugin.integrate(RuntimeEnvironment.getApplication(), true);
        assertEquals(List.of(), TestApp.logs("Localytics"));

        LocalyticsPlugin.setPrivacyOptedOut(false);
        assertFalse(UserDefaults.getBoolean("ALVOLOR_LOCALYTICS_OPT_OUT"));
        // Once opted back in, integrate runs in full.
        LocalyticsPlugin.integrate(RuntimeEnvironment.getApplication(), true);
        assertTrue(TestApp.logs("Localytics").contains("integrate(" + RuntimeEnvironment.getApplication() + ")"));
    }
}
