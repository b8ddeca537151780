/*
 * Drives the app's launch path under Robolectric. It grants the five runtime permissions, then
 * starts PermissionActivity with a MAIN/LAUNCHER intent and checks that it forwards to Main and
 * finishes itself. It then builds Main from the forwarded intent and runs the main looper so that
 * Main's alert dialog is shown. It checks the dialog's title and message, clicks its positive
 * button, and expects Main to finish and CksTabService to be stopped.
 */
package com.zalmerel.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// The app's start as the launcher runs it; the README's start command prints what Main shows.
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartEndsInMainsLicenceError() {
        Application app = RuntimeEnvironment.getApplication();
        // The grant is recorded on the shadow application, so it has to happen before
        // buildActivity for the activities' permission checks to see it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PermissionActivity launcher = Robolectric.buildActivity(PermissionActivity.class, launch).setup().get();
        // This is null when the launcher started nothing; the next line would then fail with a
        // NullPointerException rather than an assertion message.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // Main is built from the exact intent the launcher sent, so it receives any extras that
        // intent carries.
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        // Runs work Main posted to the main looper during setup, so the dialog exists before
        // getLatestAlertDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        System.out.println("Main shows: " + shown.getTitle() + " - " + shown.getMessage());
        assertEquals("Internal Error!", shown.getTitle().toString());
        assertEquals("Please contact with your provider", shown.getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click handler posted before the test checks that Main is finishing and
        // that the service stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // The shadow application records each stopped service in order; this reads the earliest
        // stop not yet taken.
        assertEquals(CksTabService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
