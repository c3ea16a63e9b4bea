/*
 * Drives the screen-recording Unity interface through a refused consent, a deleted video and a
 * failing save, reading what Unity receives back from the "Unity" log. It first calls each entry
 * point before the app starts. It then starts the app, builds the service with
 * ScreenRecordingTest.service() and answers consent with ScreenRecordingTest.consent(). The main
 * looper is idled after each start so that the posted consent request becomes visible to the
 * shadow activity.
 */
package com.alvolor.hcframework.screenrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alvolor.TestApp;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingDenialTest {
    @Test
    public void denialEndsTheServiceDeleteRemovesTheVideoAndAFailedSaveIsReported() throws Exception {
        // Before the activity hands the handler a context, every call is a no-op.
        ScreenRecordingUnityInterface.startRecording();
        ScreenRecordingUnityInterface.stopRecording();
        ScreenRecordingUnityInterface.saveRecording("none");
        ScreenRecordingUnityInterface.deleteCurrentVideo();
        assertFalse(ScreenRecordingUnityInterface.isRecording());
        // Unlike the other calls, the capability check answers true before the app has started.
        assertTrue(ScreenRecordingUnityInterface.isDeviceCapableOfRecordingVideo());

        Activity activity = TestApp.start().get();
        ScreenRecording service = ScreenRecordingTest.service();
        // No projection is there to reuse before any consent.
        service.shareScreen();
        ShadowLooper.idleMainLooper();
        assertFalse(service.isRecording());
        ScreenRecordingUnityInterface.startRecording();
        ShadowLooper.idleMainLooper();
        // A RESULT_CANCELED answer with no data is the denial; getNextStartedActivityForResult
        // also removes the request, so the later grant finds only the new one.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The log holds exactly this one message, so a denial sends Unity the prompt flag 0 and
        // nothing else.
        assertEquals(List.of("HCFrameworkReceiver.OnScreenStartRecordingPromptEnabled: 0"), TestApp.logs("Unity"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ScreenRecordingUnityInterface.isRecording());

        ScreenRecordingUnityInterface.startRecording();
        ShadowLooper.idleMainLooper();
        // peek leaves the request in place because consent() takes it itself and checks its
        // request code.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK,
                ScreenRecordingTest.consent(activity));
        ShadowLooper.idleMainLooper();
        ScreenRecordingUnityInterface.stopRecording();
        File video = new File(ScreenRecordingTest.unity("OnScreenRecordingVideoAvailable"));
        assertTrue(video.exists());
        // deleteCurrentVideo removes the file whose path Unity got in
        // OnScreenRecordingVideoAvailable.
        ScreenRecordingUnityInterface.deleteCurrentVideo();
        assertFalse(video.exists());

        // The service kept its projection, so the next start asks no consent; a video that can't be
        // read fails to save, Unity is told, and the recording is kept.
        ScreenRecordingUnityInterface.startRecording();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        assertTrue(ScreenRecordingUnityInterface.isRecording());
        // unity() returns the first matching message, so clearing the log makes the next
        // OnScreenRecordingVideoAvailable read give the new video's path rather than the deleted
        // one's.
        ShadowLog.clear();
        ScreenRecordingUnityInterface.stopRecording();
        video = new File(ScreenRecordingTest.unity("OnScreenRecordingVideoAvailable"));
        // Replacing the file with a directory of the same name keeps the path present but
        // unreadable as a video, so the save has to fail.
        assertTrue(video.delete() && video.mkdir());
        ScreenRecordingUnityInterface.saveRecording("broken");
        // The save is reported after the call returns, so this polls up to 100 times at 20 ms,
        // about 2 s, for the error.
        for (int i = 0; i < 100 && ScreenRecordingTest.unity("OnScreenRecordingError") == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("Failed to save file: broken", ScreenRecordingTest.unity("OnScreenRecordingError"));
        assertTrue(video.exists());
    }
}
