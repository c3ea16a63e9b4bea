/*
 * Checks that switching push off and on updates the flag LocalyticsPlugin reports. Each switch
 * also adds a topic operation to the queue Firebase keeps in its shared preferences.
 */
package com.alvolor.hcframework.localytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvolor.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Its own class: Firebase keeps its topic store in a static, bound to the first test's context.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPushToggleTest {
    @Test
    public void pushToggleStoresTheFlagAndQueuesTheNewsTopic() throws Exception {
        TestApp.start();
        // Push is on by default.
        assertTrue(LocalyticsPlugin.isPushEnabled());
        LocalyticsPlugin.setEnablePushNotification(false);
        assertFalse(LocalyticsPlugin.isPushEnabled());
        assertEquals("S!news,", awaitTopicQueue("S!news,"));

        LocalyticsPlugin.setEnablePushNotification(true);
        assertTrue(LocalyticsPlugin.isPushEnabled());
        // Each toggle appends one entry, so the queue grows in order rather than being replaced.
        assertEquals("S!news,U!news,", awaitTopicQueue("S!news,U!news,"));
    }

    /** Firebase queues topic operations until its server takes them; offline they stay queued. */
    private static String awaitTopicQueue(String expected) throws InterruptedException {
        SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String queue = null;
        // Polls up to 100 times, 50 ms apart (about 5 seconds), idling the main looper so
        // Firebase's posted work runs. On timeout it returns the last value read, so the assertion
        // shows the queue as it was.
        for (int i = 0; i < 100 && !expected.equals(queue); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            queue = store.getString("topic_operation_queue", null);
        }
        return queue;
    }
}
