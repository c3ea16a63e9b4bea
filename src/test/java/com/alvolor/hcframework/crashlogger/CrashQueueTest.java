/*
 * Checks that logs queued by an earlier launch of the same version code are sent to Unity at the
 * next start, in queue order, one per finished callback.
 */
package com.alvolor.hcframework.crashlogger;

import static org.junit.Assert.assertEquals;

import com.alvolor.TestApp;
import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.utils.KaObjectSerializer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashQueueTest {
    @Test
    public void queueLeftByTheLastLaunchIsSentInOrder() {
        // The last launch ran this version (code 1) and left two logs.
        UserDefaults.putInt("com.kooapp.app.versionkey", 1);
        UserDefaults.synchronize();
        // Written before TestApp.start, whose activity sets up the logger, so the queue exists
        // before the logger does.
        KaObjectSerializer.getSharedInstance().serialize(RuntimeEnvironment.getApplication(), "kaCrashLogQueued.sav",
                new ArrayList<>(List.of("log A", "log B")));
        TestApp.start();

        // A goes out; the first finish drops A and sends B; the second finish drops B; the final
        // send finds nothing.
        KaCrashLogger.sendQueuedLogs();
        KaCrashLogger.onSendCrashLogFinished();
        KaCrashLogger.onSendCrashLogFinished();
        KaCrashLogger.sendQueuedLogs();

        assertEquals(List.of("HCFrameworkReceiver.OnSendCrashLog: log A", "HCFrameworkReceiver.OnSendCrashLog: log B"),
                TestApp.logs("Unity"));
        // The file is left holding an empty list.
        assertEquals(List.of(), KaObjectSerializer.getSharedInstance().deserialize(RuntimeEnvironment.getApplication(), "kaCrashLogQueued.sav"));
    }
}
