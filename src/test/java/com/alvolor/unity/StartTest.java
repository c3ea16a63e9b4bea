/*
 * Checks what starting the app sets up. The manifest's application is CustomUnityApplication,
 * launching sets UnityPlayer.currentActivity, UserDefaults reads back what it stored, and the
 * default uncaught-exception handler comes from KaCrashLogger. The order of analytics calls is
 * read from the Localytics stub's log.
 */
package com.alvolor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvolor.TestApp;
import com.alvolor.hcframework.core.UserDefaults;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void manifestApplicationAndLauncherReadyEveryPart() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CustomUnityApplication);

        CustomUnityPlayerActivity activity = TestApp.start().get();

        assertSame(activity, UnityPlayer.currentActivity);
        UserDefaults.putString("greeting", "hello");
        UserDefaults.synchronize();
        assertEquals("hello", UserDefaults.getString("greeting"));
        // The crash handler is KaCrashLogger's own lambda.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName()
                .startsWith("com.alvolor.hcframework.crashlogger.KaCrashLogger"));
        List<String> analytics = TestApp.logs("Localytics");
        // Uploading is paused before integrate runs, as the first two log entries show;
        // registerPush only has to appear somewhere after.
        assertEquals("pauseDataUploading(true)", analytics.get(0));
        assertTrue(analytics.get(1).startsWith("integrate(com.alvolor.unity.CustomUnityApplication"));
        assertTrue(analytics.toString(), analytics.contains("registerPush()"));
    }
}
