/*
 * Closes itself as soon as it is created, showing nothing.
 */
package com.zalmerel.dialer;

import android.app.Activity;
import android.os.Bundle;

public class BringToFrontActivity extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
