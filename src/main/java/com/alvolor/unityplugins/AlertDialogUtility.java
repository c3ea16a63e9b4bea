package com.alvolor.unityplugins;

import android.app.Application;

import androidx.appcompat.app.AlertDialog;

import com.alvolor.hcframework.utils.Utilities;

/**
 * Exposes functionality to alert the user with an AlertDialog in Unity.
 */
public final class AlertDialogUtility {

    /**
     * Shows a simple alert dialog on the screen.
     *
     * @param title The title (may be null).
     * @param message The message that will appear.
     * @param buttonLabel The label for the button that dismisses the alert dialog.
     */
    public static void showAlert(String title, String message, String buttonLabel) {

        final Application application = AppGlobals.getApplication();
        // Returns silently when AppGlobals has no application, so nothing is shown.
        if (application == null) {
            return;
        }

        // A dialog needs an activity's window: it shows in the Unity activity's.
        new AlertDialog.Builder(Utilities.getInstance().getUnityActivity())
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(buttonLabel, null)
                .show();
    }
}
