/*
 * Checks the successful path from consent through recording and stopping to saving the video in
 * MediaStore's video collection, and holds the helpers the denial test shares. service() builds a
 * ScreenRecording under Robolectric and registers its binder, so the app's bindService reaches
 * that same instance. consent() answers the activity's pending consent request with an intent
 * carrying a fake MediaProjection binder. unity() reads payloads back from the "Unity" log that
 * the UnityPlayer stub writes for each message.
 */
package com.alvolor.hcframework.screenrecording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.provider.MediaStore;

import com.alvolor.TestApp;
import com.alvolor.unity.CustomUnityPlayerActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {
    /**
     * Android's part: the service that startForegroundService and bindService start, and the
     * consent screen's answer with the projection that the system grants.
     */
    static ScreenRecording service() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ScreenRecording> controller = Robolectric.buildService(ScreenRecording.class).create();
        // Registering this binder for the ScreenRecording component means bindService from the app
        // is handed this very instance, so the test and the app observe one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecording.class), controller.get().onBind(null));
        return controller.get();
    }

    static Intent consent(Activity activity) {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The consent prompt is always expected under request code 1; any other code fails here
        // before the answer is built.
        assertEquals(1, request.requestCode);
        // IMediaProjection.Stub.asInterface first asks queryLocalInterface, so returning a proxy
        // here gives the framework a projection without a system service behind it.
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Each boolean method answers true and each int method 0, asBinder returns this
                // token (the lambda keeps the Binder as this), and every other method returns
                // null.
                return (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                        (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                                : method.getReturnType() == int.class ? Integer.valueOf(0) : method.getName().equals("asBinder") ? this : null);
            }
        };
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /**
     * Returns the payload of the first logged message to that method, or null if none was sent
     * yet. For example, "HCFrameworkReceiver.OnScreenRecordingError: Failed to save file: broken"
     * gives "Failed to save file: broken".
     */
    static String unity(String method) {
        return TestApp.logs("Unity").stream().filter(m -> m.startsWith("HCFrameworkReceiver." + method + ": ")).findFirst()
                .map(m -> m.substring(m.indexOf(": ") + 2)).orElse(null);
    }

    @Test
    public void recordingStartsOnConsentStopsAndIsSavedToTheGallery() throws Exception {
        ActivityController<CustomUnityPlayerActivity> controller = TestApp.start();
        CustomUnityPlayerActivity activity = controller.get();
        ScreenRecording service = service();

        ScreenRecordingUnityInterface.startRecording();
        ShadowLooper.idleMainLooper();
        // peek is used because consent() takes the request itself with
        // getNextStartedActivityForResult.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, consent(activity));
        ShadowLooper.idleMainLooper();

        // A grant sends Unity the prompt flag "1", where a denial sends "0".
        assertEquals("1", unity("OnScreenStartRecordingPromptEnabled"));
        assertTrue(ScreenRecordingUnityInterface.isRecording());
        // Pausing and resuming the activity does not end the recording.
        controller.pause().resume();
        assertTrue(ScreenRecordingUnityInterface.isRecording());

        ScreenRecordingUnityInterface.stopRecording();
        assertFalse(ScreenRecordingUnityInterface.isRecording());
        File video = new File(unity("OnScreenRecordingVideoAvailable"));
        // The video lands in the app's external Movies folder, and its path is what Unity
        // receives.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), video.getParentFile());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        // After the stop, the service's foreground notification reads "Recording Stopped" and
        // posts on a channel that exists.
        assertEquals("Recording Stopped", foreground.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(foreground.getChannelId()));

        // What the encoder wrote; Robolectric's recorder writes nothing.
        Files.write(video.toPath(), "mp4 bytes".getBytes(StandardCharsets.UTF_8));
        ScreenRecordingUnityInterface.saveRecording("best-run");
        // The save completes after the call returns, so this polls up to 100 × 20 ms for the saved
        // message.
        for (int i = 0; i < 100 && unity("OnScreenRecordingVideoSaved") == null; i++) {
            Thread.sleep(20);
        }

        // Unity hears OnScreenRecordingVideoSaving with an empty payload as well as the saved
        // name.
        assertEquals("", unity("OnScreenRecordingVideoSaving"));
        assertEquals("best-run", unity("OnScreenRecordingVideoSaved"));
        ContentResolver resolver = activity.getContentResolver();
        // The name is matched as a prefix, "best-run%", so a display name with an extension still
        // matches.
        try (Cursor saved = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.MIME_TYPE},
                MediaStore.Video.Media.DISPLAY_NAME + " LIKE ?", new String[] {"best-run%"}, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals("video/mp4", saved.getString(1));
            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, saved.getLong(0));
            try (InputStream in = resolver.openInputStream(uri)) {
                assertArrayEquals("mp4 bytes".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
            }
        }
        // Once copied into the gallery, the private file is gone and the service has stopped
        // itself.
        assertFalse(video.exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
