package com.zalmerel.dialer;

import android.content.DialogInterface;

public final class MainClosure5
  implements DialogInterface.OnClickListener
{
  final Main main;

  public MainClosure5(Main main)
  {
    this.main = main;
  }

  public final void onClick(DialogInterface dialog, int which){}
}
