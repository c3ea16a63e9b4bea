/*
 * Checks and requests the storage and audio recording runtime permissions against the current
 * Unity activity, and tells Unity when one is granted. Requests go out under request codes 112 and
 * 113. The activity's permission result must be routed to
 * ScreenRecordingHandler.onRequestPermissionsResult, which calls the matching granted method.
 * openAppInfo opens system settings so the user can change a permission from there.
 */
package com.alvolor.hcframework.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    // Storage
    public static final int REQUEST_WRITE_STORAGE = 112;

    public static boolean isStoragePermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean isStoragePermissionPermanentlyDenied() {
        return isPermissionPermanentlyDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean shouldShowRequestStoragePermissionRationale() {
        return ActivityCompat.shouldShowRequestPermissionRationale(
                Utilities.getInstance().getUnityActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void makeStoragePermissionRequest() {
        makePermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE);
    }

    // Audio recording
    public static final int REQUEST_AUDIO_RECORD = 113;

    public static boolean isAudioRecordingPermissionAllowed() {
        return isPermissionAllowed(Manifest.permission.RECORD_AUDIO);
    }

    public static void makeAudioRecordingPermissionRequest() {
        makePermissionRequest(Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO_RECORD);
    }

    // Generic
    private static boolean isPermissionAllowed(String permission) {
        // The check uses the application context, since granted state belongs to the app as a
        // whole.
        int result = ContextCompat.checkSelfPermission(Utilities.getInstance().getUnityActivity().getApplicationContext(), permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A permission that is not granted, and for which Android no longer asks for a rationale to be
     * shown, is treated as permanently denied.
     */
    private static boolean isPermissionPermanentlyDenied(String permission) {
        if (isPermissionAllowed(permission)) {
            return false;
        }

        return !ActivityCompat.shouldShowRequestPermissionRationale(Utilities.getInstance().getUnityActivity(), permission);
    }

    private static void makePermissionRequest(String permission, int requestCode) {
        ActivityCompat.requestPermissions(Utilities.getInstance().getUnityActivity(), new String[]{permission}, requestCode);
    }

    public static void openAppInfo() {
        Context context = Utilities.getInstance().getUnityActivity().getApplicationContext();

        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Fallback
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            // If nothing handles the details screen for this package, the general list of
            // installed apps opens instead, where the user can find the app.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Sends an empty message; Unity needs only the method name to know audio recording was
     * granted.
     */
    public static void audioRecordingPermissionGranted() {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnAudioRecordingPermissionGranted", "");
    }

    public static void storagePermissionGranted() {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnStoragePermissionGranted", "");
    }


}
