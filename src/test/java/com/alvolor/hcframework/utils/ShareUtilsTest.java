/*
 * Exercises ShareUtils's image and video shares through the system chooser and checks the folders,
 * content URIs and request codes it uses. chooseAndReturn plays the chooser: when an app is picked
 * it fires the chooser's IntentSender with that component, and it then returns RESULT_OK to the
 * activity. The Unity completion message names the picked app's label, or is empty when nothing
 * was reported. A second test flips the external storage state to check the writable-storage
 * guard.
 */
package com.alvolor.hcframework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.alvolor.TestApp;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {
    private Activity activity;

    @Before
    public void start() {
        activity = TestApp.start().get();
    }

    /**
     * Creates an empty file and fails the test if one already exists there; returns its absolute
     * path for the share call.
     */
    private static String newFile(String folder, String name) throws Exception {
        File file = new File(folder, name);
        assertTrue(file.createNewFile());
        return file.getAbsolutePath();
    }

    /** The system's chooser: the user picks an app, the chooser reports it, the share returns. */
    private void chooseAndReturn(IntentForResult chooser, String packageName) throws Exception {
        // A null package means the chooser reports no pick, so only the result is delivered.
        if (packageName != null) {
            // Android 15 carries the callback under this key.
            IntentSender callback = chooser.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
            callback.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                    new ComponentName(packageName, packageName + ".ShareActivity")), null, null);
            // Idling runs what the sender posted before the result arrives, so the pick is known
            // when the share completes.
            ShadowLooper.idleMainLooper();
        }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
    }

    /** One test: FileProvider keeps its roots for the process, which each test's app is to it. */
    @Test
    public void sharesReportTheChosenAppToUnityAndNeedTheProvidersPaths() throws Exception {
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.example.messenger";
        messenger.applicationInfo = new ApplicationInfo();
        messenger.applicationInfo.packageName = messenger.packageName;
        messenger.applicationInfo.nonLocalizedLabel = "Messenger";
        // Installing a package with the label "Messenger" is what lets Unity's Method field read
        // "Messenger" instead of the package name.
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        String folder = ShareUtils.getInternalScreenshotDirectoryPath();
        assertEquals(new File(activity.getCacheDir(), "share").getAbsolutePath(), folder);

        ShareUtils.shareImage("My best score", "Bouncing Bird", newFile(folder, "score.png"));

        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Image shares use request code 783 and video shares 784.
        assertEquals(783, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("Share with", chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("My best score", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Bouncing Bird", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // A file in cache/share maps to the provider's "share" path under the app's provider
        // authority.
        assertEquals(Uri.parse("content://com.alvolor.bouncingbird.provider/share/score.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        chooseAndReturn(chooser, "com.example.messenger");

        // A video without subject, and no app reported by the chooser.
        String externalFolder = ShareUtils.getExternalFilesPath();
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), externalFolder);
        ShareUtils.shareVideo("Watch this", "", newFile(externalFolder, "run.mp4"));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(784, chooser.requestCode);
        send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        // An empty subject leaves EXTRA_SUBJECT out rather than sending "".
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
        // The external files folder maps to the provider's "external_files" path.
        assertEquals(Uri.parse("content://com.alvolor.bouncingbird.provider/external_files/run.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        chooseAndReturn(chooser, null);

        // Both shares report Completed true; Method is empty for the video because no app was
        // reported.
        assertEquals(List.of("HCFrameworkReceiver.OnShareScreenComplete: {\"Method\":\"Messenger\",\"Completed\":true}",
                "HCFrameworkReceiver.OnShareVideoComplete: {\"Method\":\"\",\"Completed\":true}"), TestApp.logs("Unity"));

        // The files folder is not among the provider's roots, so FileProvider throws when the
        // share asks it for a URI.
        String outside = newFile(activity.getFilesDir().getAbsolutePath(), "secret.png");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ShareUtils.shareImage("", "", outside));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to find configured root"));
    }

    @Test
    public void externalPathOnlyOnWritableStorage() {
        assertTrue(ShareUtils.isExternalStorageWritable());
        // A read-only mount makes external storage count as not writable, and the external path
        // becomes null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);

        assertFalse(ShareUtils.isExternalStorageWritable());
        assertNull(ShareUtils.getExternalFilesPath());
    }
}
