/*
 * Dialog button listener that cancels the dialog it belongs to, which also fires any cancel
 * listener attached to it.
 */
package com.zalmerel.dialer;

import android.content.DialogInterface;

public final class CancelDialogClickListener
implements DialogInterface.OnClickListener
{
	final Main main;

	public CancelDialogClickListener(Main main)
	{
		this.main = main;
	}

	public final void onClick(DialogInterface dialog, int which){
           dialog.cancel();
		 }
     }
