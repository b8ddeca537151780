/*
 * Handles the confirm button of a clear-data dialog. It wipes all default shared preferences,
 * locks the tab bar, empties the call log database and then switches to the Settings tab. The
 * preference wipe is skipped when the application context is null, but the remaining steps still
 * run.
 */
package com.zalmerel.dialer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalmerel.dialer.calllog.CallLogDatabase;

public final class ClearDataClickListener
  implements DialogInterface.OnClickListener
{
  final Main main;

  public ClearDataClickListener(Main main)
  {
    this.main = main;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    Context localContext = main.getApplicationContext();
    if(localContext!=null) {
      SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(localContext);
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      localEditor.clear();
      localEditor.commit();
    }
    main.blockTabTouches();
    CallLogDatabase callLogDatabase = new CallLogDatabase(main.getApplicationContext());
    callLogDatabase.open();
    callLogDatabase.clearCallLog();
    callLogDatabase.close();
    main.tabHost.setCurrentTab(1);
  }
}
