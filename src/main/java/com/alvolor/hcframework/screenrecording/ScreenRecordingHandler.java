/*
 * Drives screen recording for a Unity host by binding to the ScreenRecording service and passing
 * its results back as Unity messages. One shared instance holds the host context, the bound
 * service and a bound flag. initialize must be given the context before any recording call does
 * anything. startRecording ends any earlier service, then starts and binds a new one. Once
 * connected, the connection either starts sharing at once or asks the user for capture consent,
 * and the host must forward that result to onActivityResult. The other recording calls act only
 * while bound, and saving or deleting ends the service.
 */
package com.alvolor.hcframework.screenrecording;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.alvolor.hcframework.utils.PermissionHelper;
import com.alvolor.hcframework.utils.Utilities;

public class ScreenRecordingHandler {
    private static final String TAG = "HCFramework";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    private static final int PERMISSION_CODE = 1;

    private Context mContext;

    private ScreenRecording screenRecordingService;
    private boolean mBound = false;

    /**
     * Runs once binding completes. An existing media projection means consent was already given,
     * so sharing starts at once. Otherwise the capture consent screen is launched under
     * PERMISSION_CODE. That path needs the context passed to initialize to be an Activity, or the
     * cast throws.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ScreenRecording.ScreenRecorderBinder binder = (ScreenRecording.ScreenRecorderBinder) service;
            screenRecordingService = binder.getService();
            mBound = true;

            if (screenRecordingService.getMediaProjection() != null) {
                screenRecordingService.shareScreen();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            } else {
                ((Activity) mContext).startActivityForResult(
                        screenRecordingService.getProjectionManager().createScreenCaptureIntent(), PERMISSION_CODE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    private ScreenRecordingHandler() {
        // Rejects any construction once the shared instance exists.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    private volatile static ScreenRecordingHandler instance;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance. The second check inside the lock stops two threads that both saw null from each
     * creating one.
     */
    public static ScreenRecordingHandler getInstance() {
        if (instance == null) {
            synchronized (ScreenRecordingHandler.class) {
                if (instance == null) {
                    instance = new ScreenRecordingHandler();
                }
            }
        }
        return instance;
    }

    public void initialize(Context context) {
        mContext = context;
    }

    protected ScreenRecordingHandler readResolve() {
        return getInstance();
    }

    /**
     * Finishes the consent step begun in onServiceConnected. A denial sends Unity "0" and tears
     * the service down. A grant sends "1" and hands the projection data to the service, but only
     * while still bound; otherwise the result is dropped and no message is sent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if device running OS below lollipop, do nothing, screen recording is not available
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // only handle the screen recording request
        if (requestCode != PERMISSION_CODE) {
            return;
        }

        // if user denied screen recording request
        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "Screen Cast Permission Denied");
            sendRecordingPermissionUnityMessage(false);
            endRecordingService();
            return;
        }

        if (mBound) {
            sendRecordingPermissionUnityMessage(true);
            screenRecordingService.onActivityResult(resultCode, data);
        }
    }

    // results from permission request will be called from here
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, since each request from PermissionHelper carries a
        // single permission. An empty array, as when the request is interrupted, sends nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PermissionHelper.REQUEST_AUDIO_RECORD) {
                PermissionHelper.audioRecordingPermissionGranted();
            } else if (requestCode == PermissionHelper.REQUEST_WRITE_STORAGE) {
                PermissionHelper.storagePermissionGranted();
            }
        }
    }

    private void bindToScreenRecordingServiceAndStartRecording() {
        if (mContext == null) {
            return;
        }

        // binding to the service
        Intent intent = new Intent(mContext, ScreenRecording.class);
        // The service is both started in the foreground and bound, so it stays up until
        // endRecordingService calls endService and unbinds it.
        ContextCompat.startForegroundService(mContext, intent);
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy() {
        endRecordingService();
    }

    ///////////////// Unity Interactions ////////////////////

    // + resumeRecording and pauseRecording are only available from Android API 24+
    public void startRecording() {
        if (!canStartRecording()) {
            return;
        }

        // Any previously bound service is ended first, so each recording begins on a new service
        // and connection.
        endRecordingService();
        bindToScreenRecordingServiceAndStartRecording();
    }

    // + Stops current recording
    public void stopRecording() {
        if (!canUseRecording()) {
            return;
        }

        screenRecordingService.stopRecording();
    }

    // + Resumes current recording
    @TargetApi(Build.VERSION_CODES.N)
    public void resumeRecording() {
        if (!canUseRecording()) {
            return;
        }

        screenRecordingService.resumeScreenRecording();
    }

    // + Pauses current recording
    @TargetApi(Build.VERSION_CODES.N)
    public void pauseRecording() {
        if (!canUseRecording()) {
            return;
        }

        screenRecordingService.pauseScreenRecording();
    }

    // + Saves recording to given destination
    public void saveRecording(String destination) {
        if (!canUseRecording()) {
            return;
        }

        // After saving, the service is ended and unbound, so later calls are ignored until
        // startRecording runs again.
        screenRecordingService.saveCurrentVideoFile(mContext, destination);
        endRecordingService();
    }

    public void deleteCurrentVideo() {
        if (!canUseRecording()) {
            return;
        }

        screenRecordingService.deleteCurrentVideoFile();
        endRecordingService();
    }

    // + Checks if current sdk supports recording video and the service is bound
    // + @return boolean
    public boolean canUseRecording() {
        // Below API 26 every recording call returns early, so pauseRecording and resumeRecording,
        // marked for API 24, in practice also need 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        return mContext != null && mBound;
    }

    // + Checks if current sdk supports recording video and a context is set
    // + @return boolean
    public boolean canStartRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        return mContext != null;
    }

    // + Can device capable of recording video
    // + NOTE: This feature is only available to Android O (API 26) and higher
    public static boolean isDeviceCapableOfVideoRecording() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // + Check if currently recording a video
    public boolean isRecording() {
        if (canUseRecording()) {
            return screenRecordingService.isRecording();
        }
        return false;
    }

    ////////// Non Unity Interactions ///////////////

    private void endRecordingService() {
        // Does nothing when not bound, so repeated calls are harmless. mBound is cleared here
        // because unbinding does not itself call onServiceDisconnected.
        if (mBound) {
            screenRecordingService.endService();
            mContext.unbindService(connection);
            mBound = false;
        }
    }

    /////////////// Unity Callbacks ///////////////////

    private void sendRecordingPermissionUnityMessage(boolean permissionAllowed) {
        // Unity receives "1" when capture consent was granted and "0" when it was denied.
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnScreenStartRecordingPromptEnabled", permissionAllowed ? "1" : "0");
    }
}
