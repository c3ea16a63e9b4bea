/*
 * Records the device screen to an MP4 file through MediaProjection and MediaRecorder, running as a
 * bound foreground service and reporting to the Unity object "HCFrameworkReceiver". On Oreo and
 * later, onCreate posts the foreground notification and reads the real display size. The caller
 * then passes the screen-capture consent result to onActivityResult; its main-thread handler
 * prepares a temp file and recorder, opens the projection, attaches a virtual display and starts
 * recording. stopRecording stops and releases the recorder but keeps the projection, so
 * shareScreen can start again without new consent. saveCurrentVideoFile or deleteCurrentVideoFile
 * then disposes of the temp file and ends the service.
 */
package com.alvolor.hcframework.screenrecording;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.alvolor.hcframework.utils.PermissionHelper;
import com.alvolor.hcframework.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScreenRecording extends Service {
    private static final String TAG = "HCFramework";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    private static final String VIDEO_FOLDER_NAME = "Movies";

    public static final String CHANNEL_ID = Utilities.NOTIFICATION_CHANNEL_ID;

    /**
     * Returned by onBind; its getService hands bound clients this instance.
     */
    private final IBinder binder = new ScreenRecorderBinder();

    private MediaProjection mMediaProjection;
    private MediaRecorder mMediaRecorder;

    private MediaProjectionManager mProjectionManager;

    private MediaProjectionCallback mMediaProjectionCallback;

    private VirtualDisplay mVirtualDisplay;

    /**
     * Temp file of the current or last recording; initRecorder sets it, and stop, save and delete
     * read it.
     */
    private File mCurrentVideoFile;

    /**
     * isRecording is true from a successful start until stopMediaRecorder. isInitialized is true
     * once the recorder is prepared for the current file; it is cleared on stop so the next start
     * creates a new file.
     */
    private boolean isRecording;
    private boolean isInitialized = false;

    /**
     * Defaults that onCreate replaces with the real display size on Oreo and later; both the
     * recorder's video size and the virtual display use these values.
     */
    private int mScreenWidth = 720;
    private int mScreenHeight = 1280;
    private int mScreenDensity;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onCreate() {
        super.onCreate();

        // Below Oreo nothing is set up, and the recording handler also returns early, so the
        // service does nothing.
        if (!isUsingForeground()) {
            return;
        }

        createNotificationChannel();

        //Must always create a notification whenever a service is started
        updateForegroundNotification("Recording Started");

        mProjectionManager = (MediaProjectionManager) getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjectionCallback = new MediaProjectionCallback();

        // get width and height
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        setScreenDensity(metrics.densityDpi);

        Point screenSize = new Point();
        // getRealSize includes the system bars, so the capture covers the full physical screen
        // rather than the app window.
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        setScreenDimensions(screenSize.x, screenSize.y);
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // The projection is stopped before endService so screen capture does not outlive the
        // service.
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }

        endService();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void updateForegroundNotification(String contentText) {
        if (!isUsingForeground()) {
            return;
        }

        Activity unityActivity = Utilities.getInstance().getUnityActivity();
        Notification notification = Utilities.getNotification(
                unityActivity,
                "Screen Recording",
                contentText,
                Utilities.getInstance().getNotificationPendingIntent(unityActivity, "screen_recording", 50)
        );
        // Reusing id 10 replaces the current foreground notification; this is how the text
        // switches between "Recording Started" and "Recording Stopped".
        startForeground(10, notification);
    }

    private void createNotificationChannel() {
        if (!isUsingForeground()) {
            return;
        }

        // The channel must exist before startForeground posts on it on Oreo and later, which is
        // why onCreate creates it before the first notification.
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
        );

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

    private boolean isUsingForeground() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Entry point for the screen-capture consent result; the Intent is needed to obtain a new
     * MediaProjection.
     */
    public void onActivityResult(int resultCode, Intent data) {
        initializeRecording(resultCode, data);
    }

    /**
     * Restarts with the projection kept from an earlier consent; if none exists,
     * createVirtualDisplay returns null and nothing starts.
     */
    public void shareScreen() {
        initializeRecording(0, null);
    }

    @SuppressLint("HandlerLeak")
    private void initializeRecording(int resultCode, @Nullable Intent data) {
        // Posting to the main looper runs the setup on the main thread whichever thread calls in,
        // so this method returns before recording begins.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!isUsingForeground()) {
                    return;
                }

                if (!isInitialized) {
                    initRecorder();
                }

                if (data != null) {
                    // resultCode and data must come straight from the consent result; the
                    // registered callback lets the service clean up when capture ends from
                    // outside.
                    mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                    mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                }

                mVirtualDisplay = createVirtualDisplay();

                // Null when no recorder or projection exists, e.g. the temp file could not be
                // created. In that case isRecording stays false.
                if (mVirtualDisplay == null) {
                    return;
                }

                // The recorder must already be prepared by initRecorder and bound to the display
                // surface before start.
                mMediaRecorder.start();
                isRecording = true;

                // On the reuse path the text may still read "Recording Stopped" from an earlier
                // stop, so it is reset; the consent path keeps the text posted in onCreate.
                if (data == null) {
                    updateForegroundNotification("Recording Started");
                }
            }
        };
        handler.obtainMessage().sendToTarget();
    }

    private void setScreenDensity(int screenDensity) {
        this.mScreenDensity = screenDensity;
    }

    private void setScreenDimensions(int width, int height) {
        this.mScreenWidth = width;
        this.mScreenHeight = height;
    }

    public MediaProjectionManager getProjectionManager() {
        return mProjectionManager;
    }

    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    public void stopRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        // The recorder is stopped before stopScreenSharing releases it along with the display; the
        // projection stays open for shareScreen.
        stopMediaRecorder();
        stopScreenSharing();

        //Update notification once stopped
        updateForegroundNotification("Recording Stopped");

        //Send message to unity from android that the video is available
        if (mCurrentVideoFile != null && mCurrentVideoFile.exists()) {
            // Only the path is sent; it still points at the temp file until saveCurrentVideoFile
            // moves or copies it.
            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnScreenRecordingVideoAvailable", mCurrentVideoFile.getAbsolutePath());
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Does nothing unless recording. reset leaves the recorder idle, and clearing isInitialized
     * makes the next start pick a new temp file.
     */
    private void stopMediaRecorder() {
        if (!isRecording) {
            return;
        }

        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.reset();
        }
        isRecording = false;
        isInitialized = false;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void stopScreenSharing() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }

        //Release the recorder. No longer needed
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
        // Nulling the recorder makes initRecorder build and configure a fresh one on the next
        // start.
        mMediaRecorder = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void pauseScreenRecording() {
        // isRecording stays true while paused, so stopRecording still stops a paused recording.
        if (isInitialized && isRecording) {
            mMediaRecorder.pause();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void resumeScreenRecording() {
        if (isInitialized && isRecording) {
            mMediaRecorder.resume();
        }
    }

    /**
     * On Q and above, the temp file is copied into MediaStore. Below Q, it is renamed into the
     * public Movies folder. Once saved, the later delete removes the temp file in either case;
     * after a rename, nothing is left at the old path.
     */
    public void saveCurrentVideoFile(Context context, String fileName) {
        //Run on background thread, may cause application not responding error otherwise
        (new Thread(() -> {
            // Runs on a new thread and returns quietly when there is no temp file, for example
            // after deleteCurrentVideoFile.
            if (mCurrentVideoFile == null) {
                return;
            }

            if (!mCurrentVideoFile.exists()) {
                return;
            }

            try {
                boolean success;
                // Add the video to the public Movie directory.
                if (shouldSaveToMediaStore()) {
                    // Sent before the byte copy begins so Unity knows a save is under way; the
                    // rename path sends no such message.
                    Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnScreenRecordingVideoSaving", "");
                    success = addVideoToGallery(mCurrentVideoFile, fileName);
                } else {
                    String videoPathString = getVideoFileDirectoryLocation();

                    if (videoPathString == null) {
                        return;
                    }

                    File updatedFile = new File(videoPathString + File.separator + fileName + ".mp4");

                    //Check for existence
                    int counter = 1;
                    // Picks the first free name: if "clip.mp4" exists it tries "clip(1).mp4", then
                    // "clip(2).mp4", and so on.
                    while (updatedFile.exists()) {
                        updatedFile = new File(videoPathString + File.separator + fileName + "(" + counter + ")" + ".mp4");
                        counter += 1;
                    }

                    // renameTo returns false rather than throwing, for example when moving across
                    // storage volumes, and that counts as a failed save.
                    success = mCurrentVideoFile.renameTo(updatedFile);
                }

                if (!success) {
                    handleError("Failed to save file: " + fileName);
                    return;
                }

                // Only a saved video's temp file goes; a failed save keeps the recording.
                mCurrentVideoFile.delete();

                Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnScreenRecordingVideoSaved", fileName);
                // A successful save also ends the service, which removes the foreground
                // notification.
                endService();

            } catch (SecurityException e) {
                handleError(e);
                e.printStackTrace();
            } catch (NullPointerException e) {
                handleError(e);
            }
        })).start();
    }

    /**
     * Discards the recording and stops the service; when there is no file, it returns without
     * stopping.
     */
    public void deleteCurrentVideoFile() {
        if (mCurrentVideoFile == null) {
            return;
        }

        if (!mCurrentVideoFile.exists()) {
            return;
        }

        mCurrentVideoFile.delete();
        stopSelf();
    }

    //End the foreground service
    public void endService() {
        if (isUsingForeground()) {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Copies the file into a new MediaStore video row named displayName and returns false on any
     * failure; the source file stays for the caller to delete.
     */
    public boolean addVideoToGallery(File videoFile, String displayName) {

        ContentValues values = new ContentValues(3);
        // DATE_ADDED and DATE_MODIFIED are in seconds while DATE_TAKEN is in milliseconds, so
        // 12,345 ms is stored as 12 in the first two.
        long currentTimeInSeconds = System.currentTimeMillis() / 1000;
        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, currentTimeInSeconds);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        }
        values.put(MediaStore.Video.Media.DATE_MODIFIED, currentTimeInSeconds);

        try {
            // A null Uri means no row was created; the IOException is caught below and becomes
            // false.
            Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            // try-with-resources closes both streams, also on an early return or an error.
            try (InputStream inputStream = new FileInputStream(videoFile);
                 OutputStream outputStream = getContentResolver().openOutputStream(uri)) {

                if (outputStream == null) {
                    return false;
                }

                // Copies in 4096-byte chunks until read returns -1 at the end of the file.
                int BUFFER_SIZE = 4096;
                byte[] buf = new byte[BUFFER_SIZE];
                int len;

                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }

                outputStream.flush();

                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "exception while writing video: ", e);
            return false;
        }
    }

    private boolean shouldSaveToMediaStore() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    private VirtualDisplay createVirtualDisplay() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        // No projection before consent, or after the system stopped it.
        if (mMediaRecorder == null || mMediaProjection == null) {
            return null;
        }

        // The display renders into the recorder's input surface at the same width and height given
        // to setVideoSize, and AUTO_MIRROR fills it with the default display's content.
        return mMediaProjection.createVirtualDisplay("HCFramework_ScreenRecording",
                mScreenWidth, mScreenHeight, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null /*Callbacks*/, null
                /*Handler*/);
    }

    private void prepareRecorder() {
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException | IOException ex) {
            handleError(ex);
            // An unprepared recorder has no surface: it is freed, and the next start builds anew.
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    private String getVideoFileDirectoryLocation() {
        String videoPathString;

        //Do not need any WRITE_EXTERNAL_STORAGE permission above
        if (shouldSaveToMediaStore()) {
            // From Q on, the temp file goes to app-specific storage, which needs no storage
            // permission; the finished video is copied out later.
            videoPathString = getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        } else { //Need WRITE_EXTERNAL_STORAGE permission
            //File will stay after application removed. Needs WRITE_EXTERNAL_STORAGE and
            //READ_EXTERNAL_STORAGE permissions in the main manifest
            videoPathString = Environment
                    .getExternalStorageDirectory() + File.separator + VIDEO_FOLDER_NAME;

            //Verify that this is accessible (Depending on where it is on the storage)
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Log.e(TAG, "Failed to get External Storage");
                handleError("Failed to access external storage");
                return null;
            }
        }

        return videoPathString;
    }

    /**
     * Returns null if the folder is unavailable or cannot be made, or if the temp file cannot be
     * created; mkdir creates only the last folder level.
     */
    private File getVideoFile() {
        String videoFilePathString = getVideoFileDirectoryLocation();

        if (videoFilePathString == null) {
            return null;
        }

        File result;

        File videoFile = new File(videoFilePathString);

        //If the folder does not already exist
        if (!videoFile.exists()) {
            boolean created = videoFile.mkdir();

            if (!created) {
                Log.e(TAG, "Failed to create Movies directory");
                return null;
            }
        }

        //Use a temp video file
        try {
            String fileNamePrefix = "ScreenRecording"; //Prefix must be at least 3 characters
            String fileNameSuffix = ".mp4";
            // createTempFile puts a generated unique part between the prefix and the suffix, so
            // each recording gets its own file.
            result = File.createTempFile(fileNamePrefix, fileNameSuffix, videoFile);
        } catch (IOException e) {
            handleError(e);
            return null;
        }

        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void initRecorder() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        mCurrentVideoFile = getVideoFile();
        if (mCurrentVideoFile == null) {
            return;
        }

        if (mMediaRecorder == null) { //Setup the mediaRecorder
            // MediaRecorder setters must follow its state order: sources first, then the output
            // format, then encoders, size, rate and output file, with prepare last.
            mMediaRecorder = new MediaRecorder();

            // The audio source and the audio encoder depend on the same permission check, so both
            // are set or neither is.
            if (PermissionHelper.isAudioRecordingPermissionAllowed()) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }

            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // 5 * 1024 * 1000 = 5,120,000 bits per second.
            mMediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1000);
            mMediaRecorder.setVideoSize(mScreenWidth, mScreenHeight);
            mMediaRecorder.setVideoFrameRate(30);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            if (PermissionHelper.isAudioRecordingPermissionAllowed()) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }

            // The File overload of setOutputFile needs API 26; the path string form works on older
            // versions.
            if (isUsingForeground()) {
                mMediaRecorder.setOutputFile(mCurrentVideoFile);
            } else {
                mMediaRecorder.setOutputFile(mCurrentVideoFile.getAbsolutePath());
            }
        }

        // A failed prepare is reported to Unity through handleError, and leaves no recorder.
        prepareRecorder();
        // A false value, from a failed prepare or a missing file, makes the handler's next run
        // call initRecorder again.
        isInitialized = mMediaRecorder != null;
    }

    /**
     * getLocalizedMessage can be null, in which case null is sent as the message.
     */
    private void handleError(Exception ex) {
        handleError(ex.getLocalizedMessage());
    }

    /**
     * Every error reaches Unity as "OnScreenRecordingError" with the message text.
     */
    private void handleError(String message) {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnScreenRecordingError", message);
    }

    /**
     * Bound clients call getService to use this instance's public methods directly.
     */
    public class ScreenRecorderBinder extends Binder {
        ScreenRecording getService() {
            return ScreenRecording.this;
        }
    }

    //MediaProjection.Callback in API 21
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class MediaProjectionCallback extends MediaProjection.Callback {
        /**
         * Runs when capture ends outside stopRecording. It stops a live recording, drops the
         * projection so shareScreen cannot reuse it, and releases the display and recorder; unlike
         * stopRecording, it sends no video-available message.
         */
        @Override
        public void onStop() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return;
            }

            if (isRecording) {
                stopMediaRecorder();
                Log.v(TAG, "Recording Stopped");
            }
            mMediaProjection = null;
            stopScreenSharing();
            Log.i(TAG, "MediaProjection Stopped");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY tells the system not to recreate this service after killing it.
        return Service.START_NOT_STICKY;
    }
}
