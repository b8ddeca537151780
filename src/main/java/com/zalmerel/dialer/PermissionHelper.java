/*
 * Holds the permissions the app needs and the callback told about the outcome; showError puts up
 * an error dialog whose OK button reports denial to that callback.
 */
package com.zalmerel.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.goldlite.dialer.R;

public final class PermissionHelper {
    PermissionCallback callback;
    /**
     * PermissionActivity reads this array both to count grants and to make the request, so an
     * entry added here joins both steps.
     */
    static String[] requiredPermissions = {"android.permission.RECORD_AUDIO", "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE"};

    PermissionHelper(PermissionCallback main) {
        callback = main;
    }

    final void showError(Context ctx, String str) {
        // Only the OK button calls onPermissionsDenied; closing the dialog in any other way does
        // not.
        new AlertDialog.Builder(ctx).setTitle(R.string.alert_error).setMessage(str).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                callback.onPermissionsDenied();
            }
        })
        .create()
        .show();
    }
}
