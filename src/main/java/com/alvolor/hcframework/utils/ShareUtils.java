/*
 * Shares an image or video file through the system chooser and reports the outcome to Unity, and
 * provides helpers that pick storage folders. The file is exposed through a FileProvider whose
 * authority is the package name plus ".provider". On API 22 and later the chooser also fires
 * ShareAppReceiver, which stores the chosen app's label in shareMethod. The host must pass the
 * activity result to onActivityResult, which sends that label to Unity and then clears it for the
 * next share.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alvolor.hcframework.R;

import java.io.File;

import org.json.JSONObject;

public class ShareUtils {
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    private static final int SHARE_IMAGE_REQUEST_CODE = 783;
    private static final int SHARE_VIDEO_REQUEST_CODE = 784;
    /**
     * Shared with ShareAppReceiver. It stays empty when no chosen app was reported, such as below
     * API 22 or when the chooser is dismissed.
     */
    public static String shareMethod = ""; //Used to pass share app name back to Unity

    public static void shareImage(String textToShare, String subject, String filePath) {
        Activity currentActivity = Utilities.getInstance().getUnityActivity();
        File imageFile = new File(filePath);

        // Throws if the path lies outside the folders configured for this provider.
        Uri fileURI = FileProvider.getUriForFile(currentActivity, currentActivity.getPackageName() + ".provider", imageFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        // An empty subject is left out rather than sent as a blank subject line.
        if (!subject.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
        shareIntent.setType("image/png");
        Intent receiver = new Intent(currentActivity, ShareAppReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means image and video shares reuse one
        // PendingIntent, updated in place. Mutable, as the chooser fills in the chosen app.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        String title = Utilities.getInstance().getString(R.string.hcframework_share_utils_choose_app);
        // createChooser with a callback IntentSender exists only from API 22. Older devices get a
        // plain chooser, and no chosen app is recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            currentActivity.startActivityForResult(Intent.createChooser(shareIntent, title, pendingIntent.getIntentSender()), SHARE_IMAGE_REQUEST_CODE);
        } else {
            currentActivity.startActivityForResult(Intent.createChooser(shareIntent, title), SHARE_IMAGE_REQUEST_CODE);
        }
    }

    public static void shareVideo(String textToShare, String subject, String filePath) {
        Activity currentActivity = Utilities.getInstance().getUnityActivity();
        File videoFile = new File(filePath);

        Uri fileURI = FileProvider.getUriForFile(currentActivity, currentActivity.getPackageName() + ".provider", videoFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        if (!subject.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
        shareIntent.setType("video/*");
        Intent receiver = new Intent(currentActivity, ShareAppReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        String title = Utilities.getInstance().getString(R.string.hcframework_share_utils_choose_app);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            currentActivity.startActivityForResult(Intent.createChooser(shareIntent, title, pendingIntent.getIntentSender()), SHARE_VIDEO_REQUEST_CODE);
        } else {
            currentActivity.startActivityForResult(Intent.createChooser(shareIntent, title), SHARE_VIDEO_REQUEST_CODE);
        }
    }

    public static void onActivityResult(final int requestCode, final Intent data) {
        // The request code picks the Unity callback: 783 for images, 784 for videos. Any other
        // code is ignored and leaves shareMethod untouched. Completed is always true, since no
        // result code reaches this method, so Unity learns only which app, if any, was chosen.
        if (requestCode == SHARE_IMAGE_REQUEST_CODE) {
            JSONObject json = new JSONObject();
            try {
                json.put("Method", ShareUtils.shareMethod);
                json.put("Completed", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnShareScreenComplete", json.toString());
            // Cleared so that a later share with no chooser callback does not report this app.
            ShareUtils.shareMethod = "";
        } else if (requestCode == SHARE_VIDEO_REQUEST_CODE) {
            JSONObject json = new JSONObject();
            try {
                json.put("Method", ShareUtils.shareMethod);
                json.put("Completed", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnShareVideoComplete", json.toString());
            ShareUtils.shareMethod = "";
        }
    }

    // Checks if a volume containing external storage is available
    // for read and write
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only fully mounted storage counts; read-only or absent media return false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    // Returns the external files path of external storage
    public static String getExternalFilesPath() {
        if (isExternalStorageWritable()) {
            Context context = Utilities.getInstance().getUnityActivity();
            File[] list = ContextCompat.getExternalFilesDirs(context, null);
            // Index 0 is the primary external volume, and any later entry is a secondary one such
            // as a removable card. A secondary volume is preferred. If it is listed but null, as
            // when it is unavailable, the primary directory is used; for example, a list of
            // [primary, null] returns the primary path.
            if (list.length > 1) {
                if (list[1] == null) {
                    return context.getExternalFilesDir(null).getAbsolutePath();
                } else {
                    return list[1].getAbsolutePath();
                }
            } else {
                return context.getExternalFilesDir(null).getAbsolutePath();
            }
        } else {
            // null tells the caller that external storage is not writable.
            return null;
        }
    }

    // Returns the file directory path for internal storage
    public static String getInternalScreenshotDirectoryPath() {
        // Builds the path under the app's cache directory, and the share subfolder is created on
        // first use.
        String folderLocation = Utilities.getInstance().getUnityActivity().getCacheDir().toString() + File.separator + "share";

        File folder = new File(folderLocation);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        return folder.getAbsolutePath();
    }
}
