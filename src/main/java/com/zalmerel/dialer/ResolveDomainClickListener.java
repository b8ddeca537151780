/*
 * Dialog button handler that shows a non-cancelable "Loading" progress dialog on Main and starts
 * Main's DnsResolveTask with the text typed into the input field.
 */
package com.zalmerel.dialer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class ResolveDomainClickListener implements DialogInterface.OnClickListener {
    final Main main;
    final EditText input;

    public ResolveDomainClickListener(Main main, EditText input) {
        this.main = main;
        this.input = input;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Stored on Main's field and made non-cancelable, so it stays up until code holding
        // main.progressDialog dismisses it.
        main.progressDialog = new ProgressDialog(main);
        main.progressDialog.setTitle("Loading");
        main.progressDialog.setCancelable(false);
        main.progressDialog.show();
        // An inner task needs its enclosing Main, hence main.new; the typed text is passed
        // untrimmed.
        main.new DnsResolveTask().execute(new String[]{input.getText().toString()});
    }
}
