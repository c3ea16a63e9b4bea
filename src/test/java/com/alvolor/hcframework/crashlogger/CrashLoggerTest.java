/*
 * Checks that KaCrashLogger, installed during start, catches the first uncaught thread crash and
 * queues it as a formatted log in its file. It also passes that crash to the default handler set
 * before start, and later hands queued logs to Unity one at a time.
 */
package com.alvolor.hcframework.crashlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvolor.TestApp;
import com.alvolor.hcframework.utils.KaObjectSerializer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {
    /**
     * recurse(5) leaves one frame at the throw and five identical frames at the recursive call.
     */
    private static void recurse(int depth) {
        if (depth == 0) {
            throw new IllegalStateException("boom");
        }
        recurse(depth - 1);
    }

    /**
     * Joining makes sure the crash has been handled before the caller checks anything.
     */
    private static void crashThread(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    @SuppressWarnings("unchecked")
    private static List<String> queueFile() {
        return (List<String>) KaObjectSerializer.getSharedInstance().deserialize(RuntimeEnvironment.getApplication(), "kaCrashLogQueued.sav");
    }

    @Test
    public void firstUncaughtCrashIsQueuedPassedOnAndSentToUnity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The runtime's own handler, which KaCrashLogger passes crashes on to.
        List<Throwable> passedOn = new ArrayList<>();
        // Set before TestApp.start, so it is in place when KaCrashLogger is installed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        // Log ids persist across launches: this install has logged four.
        context.getSharedPreferences("com.alvolor.hcframework.crashlogger.KaCrashLogger.pref", Context.MODE_PRIVATE)
                .edit().putInt("NEXT_LOG_ID", 4).commit();
        TestApp.start();

        crashThread(() -> recurse(5));
        crashThread(() -> { throw new IllegalArgumentException("second"); });

        // The second crash is neither passed on nor queued.
        assertEquals(1, passedOn.size());
        assertEquals("boom", passedOn.get(0).getMessage());
        List<String> queued = queueFile();
        assertEquals(1, queued.size());
        String log = queued.get(0);
        // The stored counter of 4 yields logId 5.
        assertTrue(log, log.startsWith("logId = 5;\ndate = "));
        for (String field : new String[] {"buildVersion = 1.0;", "systemName = Android;", "systemVersion = 35;",
                "uid = " + TestApp.ANDROID_ID + ";", "reason = java.lang.IllegalStateException: boom;", "stackTrace = \njava.lang.IllegalStateException: boom"}) {
            assertTrue(field + " in " + log, log.contains(field));
        }
        // Five identical recursive frames collapse into one, beside the frame that threw.
        assertEquals(log, 2, log.split("CrashLoggerTest\\.recurse\\(").length - 1);

        KaCrashLogger.addTestCrashLog("test log");
        assertEquals(2, queueFile().size());
        // sendQueuedLogs hands the head of the queue to Unity. onSendCrashLogFinished removes it
        // from the file and hands on the next, so the crash log is gone and the test log is in
        // flight.
        KaCrashLogger.sendQueuedLogs();
        KaCrashLogger.onSendCrashLogFinished();
        assertEquals(List.of("HCFrameworkReceiver.OnSendCrashLog: " + log, "HCFrameworkReceiver.OnSendCrashLog: test log"),
                TestApp.logs("Unity"));
        assertEquals(List.of("test log"), queueFile());
    }
}
