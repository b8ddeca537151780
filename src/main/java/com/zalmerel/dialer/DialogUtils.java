/*
 * Shows a simple alert with the given message and one button that cancels the dialog when pressed.
 */
package com.zalmerel.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class DialogUtils {
    public static void showDialog(Context context, String str) {
        // The dialog is built and shown in one chain and no reference to it is kept, so only its
        // button or the system closes it.
        new AlertDialog.Builder(context).setMessage(str).setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        })
        .create()
        .show();
    }
}
