/*
 * Dialog button listener that turns the loop-back option on by writing true under the
 * enable_loop_back preference key through Preferences.putBoolean.
 */
package com.zalmerel.dialer;

import android.content.DialogInterface;

public final class EnableLoopBackClickListener
implements DialogInterface.OnClickListener
{
       final Main main;

       public EnableLoopBackClickListener(Main main)
       {
         this.main = main;
       }

       public final void onClick(DialogInterface dialog, int which){
           Preferences.putBoolean(main.getApplicationContext(), "enable_loop_back", true);
		 }
     }
