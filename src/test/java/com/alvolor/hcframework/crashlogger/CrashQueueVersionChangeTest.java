/*
 * Checks that a queue left under another version code, 7 here, is discarded at start rather than
 * sent to Unity.
 */
package com.alvolor.hcframework.crashlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
public class CrashQueueVersionChangeTest {
    @Test
    public void queueOfAnotherVersionIsDropped() {
        // CrashQueueTest stores 1 as the running version; 7 differs from it.
        UserDefaults.putInt("com.kooapp.app.versionkey", 7);
        UserDefaults.synchronize();
        KaObjectSerializer.getSharedInstance().serialize(RuntimeEnvironment.getApplication(), "kaCrashLogQueued.sav",
                new ArrayList<>(List.of("log of version 7")));
        TestApp.start();

        KaCrashLogger.sendQueuedLogs();

        assertEquals(List.of(), TestApp.logs("Unity"));
        // The file itself is gone, so deserialize returns null rather than an empty list.
        assertNull(KaObjectSerializer.getSharedInstance().deserialize(RuntimeEnvironment.getApplication(), "kaCrashLogQueued.sav"));
    }
}
