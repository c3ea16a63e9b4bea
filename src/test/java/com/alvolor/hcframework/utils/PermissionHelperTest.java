/*
 * Checks PermissionHelper's static calls against the permission state Robolectric keeps for the
 * app. It also checks the request codes, the Unity messages sent on grants, and the app-info
 * intents. start() runs before each test and launches the app through TestApp.
 */
package com.alvolor.hcframework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.alvolor.TestApp;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    private Activity activity;

    @Before
    public void start() {
        activity = TestApp.start().get();
    }

    @Test
    public void answersComeFromTheActivitysState() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        assertFalse(PermissionHelper.isStoragePermissionAllowed());
        // With no grant and no rationale flag set, storage counts as permanently denied.
        assertTrue(PermissionHelper.isStoragePermissionPermanentlyDenied());
        assertFalse(PermissionHelper.shouldShowRequestStoragePermissionRationale());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        assertTrue(PermissionHelper.shouldShowRequestStoragePermissionRationale());
        // Once a rationale is to be shown, the permission no longer counts as permanently denied.
        assertFalse(PermissionHelper.isStoragePermissionPermanentlyDenied());

        shadowOf(activity.getApplication()).grantPermissions(storage, Manifest.permission.RECORD_AUDIO);
        assertTrue(PermissionHelper.isStoragePermissionAllowed());
        // A granted permission is never reported as permanently denied.
        assertFalse(PermissionHelper.isStoragePermissionPermanentlyDenied());
        assertTrue(PermissionHelper.isAudioRecordingPermissionAllowed());
    }

    @Test
    public void requestsGoToTheActivityAndGrantsReachUnity() {
        PermissionHelper.makeStoragePermissionRequest();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Storage requests use code 112 and audio requests use 113; the result handling below is
        // keyed on these codes.
        assertEquals(112, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        PermissionHelper.makeAudioRecordingPermissionRequest();
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(113, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        String[] one = {"permission"};
        // A denied result on 112 and an empty result on 113 send nothing to Unity.
        activity.onRequestPermissionsResult(112, one, new int[] {DENIED});
        activity.onRequestPermissionsResult(113, new String[0], new int[0]);
        assertEquals(List.of(), TestApp.logs("Unity"));
        // The permission name passed is just "permission", yet each grant still reaches Unity with
        // an empty payload, once per request code.
        activity.onRequestPermissionsResult(112, one, new int[] {GRANTED});
        activity.onRequestPermissionsResult(113, one, new int[] {GRANTED});
        assertEquals(List.of("HCFrameworkReceiver.OnStoragePermissionGranted: ", "HCFrameworkReceiver.OnAudioRecordingPermissionGranted: "),
                TestApp.logs("Unity"));
    }

    @Test
    public void openAppInfoOpensTheAppsDetailsOrElseTheAppList() {
        PermissionHelper.openAppInfo();
        Intent details = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is opened for the app's own package, with only FLAG_ACTIVITY_NEW_TASK
        // set.
        assertEquals(Uri.parse("package:com.alvolor.bouncingbird"), details.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, details.getFlags());

        // A device without the details screen: only the app list resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo appList = new ResolveInfo();
        appList.activityInfo = new android.content.pm.ActivityInfo();
        appList.activityInfo.packageName = "com.android.settings";
        appList.activityInfo.name = "ManageApplications";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), appList);
        PermissionHelper.openAppInfo();
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }
}
