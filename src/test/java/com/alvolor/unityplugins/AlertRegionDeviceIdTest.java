/*
 * Covers three small Unity plugin helpers: alerts from AlertDialogUtility, the region from
 * RegionUtility and the device id from Utilities. Alerts are read back through
 * ShadowDialog.getLatestDialog. text() gives null for a view that is missing or hidden, which is
 * how an alert without a title is checked.
 */
package com.alvolor.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alvolor.TestApp;
import com.alvolor.hcframework.utils.Utilities;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertRegionDeviceIdTest {
    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // null covers both a view absent from the layout and one present but not shown.
        return view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void alertShowsItsTitleMessageAndButton() {
        TestApp.start();

        AlertDialogUtility.showAlert("Saved", "Your progress is saved.", "OK");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // Shown in the activity's window, as a device requires.
        assertNotNull(alert.getWindow().getAttributes().token);
        assertEquals("Saved", text(alert, androidx.appcompat.R.id.alertTitle));
        assertEquals("Your progress is saved.", text(alert, android.R.id.message));
        // The single button is the neutral one.
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        AlertDialogUtility.showAlert(null, "No connection.", "Retry");
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // A null title leaves the title view hidden or absent.
        assertNull(text(alert, androidx.appcompat.R.id.alertTitle));
        assertEquals("No connection.", text(alert, android.R.id.message));
    }

    @Test
    public void regionIsTheDefaultLocalesCountry() {
        Locale.setDefault(Locale.FRANCE);
        assertEquals("FR", RegionUtility.getRegion());
        // A language-only locale has no country, so the region is the empty string.
        Locale.setDefault(new Locale("en"));
        assertEquals("", RegionUtility.getRegion());
    }

    @Test
    public void deviceIdIsStoredOnceAndThenKept() {
        TestApp.start();
        // The first read returns the id TestApp set up.
        assertEquals(TestApp.ANDROID_ID, Utilities.getInstance().getAndroidId());

        // A later change to the system's ANDROID_ID is not picked up: the value stored on the
        // first read keeps being returned.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000042");
        assertEquals(TestApp.ANDROID_ID, Utilities.getInstance().getAndroidId());
    }
}
