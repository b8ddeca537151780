package com.zalmerel.dialer;

import android.content.DialogInterface;

public final class MainClosure22 implements DialogInterface.OnClickListener{

	final Main main;

		public MainClosure22(Main main){
			this.main = main;
		}

		public final void onClick(DialogInterface dialog, int which){

		}
	}
