/*
 * Checks how KaFirebaseMessagingService turns a data message into a tray notification with a click
 * broadcast, and which pushes stay hidden. It also checks that tokens wait for analytics to be
 * unpaused, and that taps are held for Unity until the notification system is enabled or the
 * activity resumes.
 */
package com.alvolor.hcframework.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.alvolor.TestApp;
import com.alvolor.hcframework.localytics.LocalyticsPlugin;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ActivityController<CustomUnityPlayerActivity> controller;
    private KaFirebaseMessagingService service;
    private android.app.NotificationManager notifications;

    @Before
    public void start() {
        controller = TestApp.start();
        service = Robolectric.setupService(KaFirebaseMessagingService.class);
        notifications = (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a data-only message from alternating key and value arguments; an odd count makes
     * keysAndValues[i + 1] go out of bounds.
     */
    private static RemoteMessage push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    /**
     * Titles of all posted notifications, sorted so the comparison does not depend on the tray's
     * order.
     */
    private List<String> titles() {
        String[] titles = Arrays.stream(shadowOf(notifications).getActiveNotifications())
                .map(n -> n.getNotification().extras.getString(Notification.EXTRA_TITLE)).sorted().toArray(String[]::new);
        return Arrays.asList(titles);
    }

    @Test
    public void pushIsPostedWithItsTextsIconAndClickIntent() {
        // "ll" carries JSON whose "ca" becomes the click's request code, 42 here.
        service.onMessageReceived(push("title", "Daily reward", "message", "Come back", "ll", "{\"ca\":42}"));

        StatusBarNotification[] posted = shadowOf(notifications).getActiveNotifications();
        assertEquals(1, posted.length);
        Notification notification = posted[0].getNotification();
        assertEquals("Daily reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0x7f0600b1, notification.getSmallIcon().getResId());
        PendingIntent click = notification.contentIntent;
        // The tap goes as an immutable broadcast to NotificationClickHandler, which queues it for
        // Unity and brings the app forward.
        assertTrue(shadowOf(click).isBroadcast());
        assertTrue(shadowOf(click).isImmutable());
        assertEquals(42, shadowOf(click).getRequestCode());
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), NotificationClickHandler.class),
                shadowOf(click).getSavedIntent().getComponent());
        assertTrue(TestApp.logs("Localytics").stream().anyMatch(m -> m.startsWith("tagPushReceivedEvent(")));
    }

    @Test
    public void requestCodeIsOneWithoutReadableCa() {
        // Without "ll", or with "ll" that is not JSON, the request code falls back to 1.
        service.onMessageReceived(push("title", "no ll"));
        service.onMessageReceived(push("title", "bad ll", "ll", "not json"));

        for (StatusBarNotification posted : shadowOf(notifications).getActiveNotifications()) {
            assertEquals(1, shadowOf(posted.getNotification().contentIntent).getRequestCode());
        }
        // Neither has a message, so neither is tagged as received.
        assertTrue(TestApp.logs("Localytics").stream().noneMatch(m -> m.startsWith("tagPushReceivedEvent(")));
    }

    @Test
    public void hcIsNeverShownAndLlOnlyWhilePushIsEnabled() {
        // Pushes without an "id" all post under 0, so each one replaces the one before in the tray.
        service.onMessageReceived(push("title", "hidden", "hc", "1"));
        LocalyticsPlugin.setEnablePushNotification(false);
        // With push disabled, an "ll" push is not posted; with "hidden" also absent, the tray
        // stays empty.
        service.onMessageReceived(push("title", "analytics off", "ll", "{\"ca\":7}"));
        assertEquals(Arrays.asList(), titles());
        // A push without "ll" is posted even while push is disabled.
        service.onMessageReceived(push("title", "plain"));
        assertEquals(Arrays.asList("plain"), titles());

        LocalyticsPlugin.setEnablePushNotification(true);
        // Re-enabling lets "ll" pushes show again.
        service.onMessageReceived(push("title", "analytics on", "ll", "{\"ca\":7}"));
        assertEquals(Arrays.asList("analytics on"), titles());
    }

    @Test
    public void tokenReachesAnalyticsOnTheFirstUnpause() {
        // Tokens received while analytics is paused are held; on unpause only the latest reaches
        // analytics, and the first is dropped.
        service.onNewToken("first-token");
        service.onNewToken("second-token");
        assertTrue(TestApp.logs("Localytics").stream().noneMatch(m -> m.startsWith("setPushRegistrationId(")));

        LocalyticsPlugin.pauseDataUploading(false);
        assertTrue(TestApp.logs("Localytics").contains("setPushRegistrationId(second-token)"));
        assertTrue(TestApp.logs("Localytics").stream().noneMatch(m -> m.contains("first-token")));
    }

    @Test
    public void tapsReachUnityOnceAfterEnableOrOnResume() throws Exception {
        // "id" sets the notification id, 7 here; "type" and "value" go into the custom data Unity
        // receives.
        service.onMessageReceived(push("title", "first", "id", "7", "type", "gift", "value", "coins"));
        assertEquals(7, shadowOf(notifications).getActiveNotifications()[0].getId());
        // Sending the click and idling the looper runs NotificationClickHandler, which starts the
        // launch activity; Unity hears nothing yet.
        shadowOf(notifications).getActiveNotifications()[0].getNotification().contentIntent.send();
        ShadowLooper.idleMainLooper();

        Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CustomUnityPlayerActivity.class.getName(), front.getComponent().getClassName());
        assertTrue(TestApp.logs("Unity").isEmpty());

        // Enabling the system delivers the queued tap as JSON: ID 7 and CustomData, itself a JSON
        // string holding Type and Value.
        NotificationManager.EnableSystem();
        assertEquals(Arrays.asList("NotificationController.OnNotificationReceived: "
                + "{\"ID\":7,\"CustomData\":\"{\\\"Type\\\":\\\"gift\\\",\\\"Value\\\":\\\"coins\\\"}\"}"), TestApp.logs("Unity"));

        notifications.cancelAll();
        // This push has no "id", so it posts under 0; its tap is expected to arrive with ID 0 and
        // CustomData {}.
        service.onMessageReceived(push("title", "second", "type", "gift"));
        shadowOf(notifications).getActiveNotifications()[0].getNotification().contentIntent.send();
        ShadowLooper.idleMainLooper();
        // Even with the system enabled, a tap is not delivered at once; it waits for the
        // activity's resume.
        assertEquals(1, TestApp.logs("Unity").size());
        // Two resumes deliver the tap once, because the first empties the queue.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(Arrays.asList(TestApp.logs("Unity").get(0),
                "NotificationController.OnNotificationReceived: {\"ID\":0,\"CustomData\":\"{}\"}"), TestApp.logs("Unity"));
    }
}
