/*
 * Gives Unity static entry points for screen recording, each forwarding to the shared
 * ScreenRecordingHandler. The handler applies the API-level and bound-state checks, so a call made
 * before initialize or while unbound does nothing or returns false.
 */
package com.alvolor.hcframework.screenrecording;

import android.annotation.TargetApi;
import android.os.Build;

public class ScreenRecordingUnityInterface {
    public static void startRecording() {
        ScreenRecordingHandler.getInstance().startRecording();
    }

    public static void stopRecording() {
        ScreenRecordingHandler.getInstance().stopRecording();
    }

    // +NOTE: this feature is only available to Android API 24+
    @TargetApi(Build.VERSION_CODES.N)
    public static void resumeRecording() {
        ScreenRecordingHandler.getInstance().resumeRecording();
    }

    // +NOTE: this feature is only available to Android API 24+
    @TargetApi(Build.VERSION_CODES.N)
    public static void pauseRecording() {
        ScreenRecordingHandler.getInstance().pauseRecording();
    }

    // + Saves recording to given destination
    public static void saveRecording(String videoFileNameToSave) {
        // The file name is passed through unchanged as the handler's save destination.
        ScreenRecordingHandler.getInstance().saveRecording(videoFileNameToSave);
    }

    public static void deleteCurrentVideo() {
        ScreenRecordingHandler.getInstance().deleteCurrentVideo();
    }

    /**
     * Also static on the handler, so it reports API 26 or later without needing an instance or a
     * context.
     */
    public static boolean isDeviceCapableOfRecordingVideo() {
        return ScreenRecordingHandler.isDeviceCapableOfVideoRecording();
    }

    public static boolean isRecording() {
        return ScreenRecordingHandler.getInstance().isRecording();
    }
}
