package com.alvolor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alvolor.hcframework.core.UserDefaults;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void manifestApplicationAndLauncherReadyEveryPart() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof CustomUnityApplication);

        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();

        assertSame(activity, UnityPlayer.currentActivity);
        UserDefaults.putString("greeting", "hello");
        UserDefaults.synchronize();
        assertEquals("hello", UserDefaults.getString("greeting"));
        // The crash handler is KaCrashLogger's own lambda.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName()
                .startsWith("com.alvolor.hcframework.crashlogger.KaCrashLogger"));
        List<String> analytics = ShadowLog.getLogsForTag("Localytics").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(analytics.toString(), analytics.contains("pauseDataUploading(true)"));
        assertTrue(analytics.toString(), analytics.stream().anyMatch(m -> m.startsWith("integrate(")));
        assertTrue(analytics.toString(), analytics.contains("registerPush()"));
    }
}
