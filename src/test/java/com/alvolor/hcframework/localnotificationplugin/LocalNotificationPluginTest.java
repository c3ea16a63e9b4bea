/*
 * Checks LocalNotificationPlugin. add sets one RTC_WAKEUP alarm per notification, with request
 * codes counting up from 100, and a fired alarm posts a notification under that code whose tap
 * opens the Unity activity. cancel removes one alarm, and cancelAll removes every alarm and posted
 * notification.
 */
package com.alvolor.hcframework.localnotificationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.alvolor.TestApp;
import com.alvolor.unity.CustomUnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {
    @Test
    public void alarmsPostTheirNotificationsAndCancelRemovesThem() throws Exception {
        TestApp.start();
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationManager tray = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The delay is given in seconds, so the trigger must fall between before + 60,000 ms and
        // the time just after add + 60,000 ms.
        long before = System.currentTimeMillis();
        LocalNotificationPlugin.add(60, "Lives refilled", "Play again");
        LocalNotificationPlugin.add(3600, "Daily bonus", "Collect it");
        LocalNotificationPlugin.add(7200, "Weekly", "Event");

        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(3, scheduled.size());
        ScheduledAlarm first = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
        assertTrue(first.getTriggerAtMs() >= before + 60_000 && first.getTriggerAtMs() <= System.currentTimeMillis() + 60_000);
        assertEquals(100, shadowOf(first.operation).getRequestCode());
        assertTrue(shadowOf(first.operation).isImmutable());
        // Each add takes the next code: 100, 101, then 102.
        assertEquals(101, shadowOf(scheduled.get(1).operation).getRequestCode());

        // Sending the alarm's PendingIntent does what the alarm would do at its time. Idling the
        // main looper lets the broadcast be handled before the tray is read.
        first.operation.send();
        ShadowLooper.idleMainLooper();
        StatusBarNotification[] posted = shadowOf(tray).getActiveNotifications();
        assertEquals(1, posted.length);
        // The posted notification's id is the alarm's request code, 100.
        assertEquals(100, posted[0].getId());
        Notification notification = posted[0].getNotification();
        assertEquals("Lives refilled", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play again", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // Unlike a push, the tap opens the activity directly rather than through a broadcast.
        assertEquals(CustomUnityPlayerActivity.class.getName(), tap.getComponent().getClassName());

        LocalNotificationPlugin.cancel(101);
        scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // Only the alarm with code 101 is gone.
        assertTrue(scheduled.stream().noneMatch(alarm -> shadowOf(alarm.operation).getRequestCode() == 101));

        // A new process goes on after the highest id issued, and cancelAll still reaches every alarm.
        Field currentId = LocalNotificationPlugin.class.getDeclaredField("currentId");
        currentId.setAccessible(true);
        // Zeroing the counter is what a new process sees. The add is expected to take 103, above
        // the highest code so far (102), instead of reusing 100 while alarm 100 is still set.
        currentId.set(null, 0);
        LocalNotificationPlugin.add(60, "Lives refilled", "Play again");
        assertEquals(Set.of(100, 102, 103), shadowOf(alarms).getScheduledAlarms().stream()
                .map(alarm -> shadowOf(alarm.operation).getRequestCode()).collect(Collectors.toSet()));

        // cancelAll must reach 100, 102 and 103, past the gap at 101 and despite the reset
        // counter.
        LocalNotificationPlugin.cancelAll();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(tray).getActiveNotifications().length);
    }
}
