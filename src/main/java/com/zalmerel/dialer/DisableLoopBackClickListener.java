/*
 * Dialog button listener that turns the loop-back option off by saving false under
 * enable_loop_back in the app preferences.
 */
package com.zalmerel.dialer;

import android.content.DialogInterface;

public final class DisableLoopBackClickListener
  implements DialogInterface.OnClickListener
{
  final Main main;

  public DisableLoopBackClickListener(Main main)
  {
    this.main = main;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    Preferences.putBoolean(main.getApplicationContext(), "enable_loop_back", false);
  }
}
