/*
 * Dialog button listener with an empty onClick, so pressing the button only dismisses the dialog.
 */
package com.zalmerel.dialer;

import android.content.DialogInterface;

public final class NoOpClickListener
  implements DialogInterface.OnClickListener
{
  final Main main;

  public NoOpClickListener(Main main)
  {
    this.main = main;
  }

  public final void onClick(DialogInterface dialog, int which){}
}
