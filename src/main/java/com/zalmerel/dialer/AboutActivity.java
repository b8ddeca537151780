/*
 * Shows the about screen. onCreate fills the version label from the package version name plus,
 * when a DialerClient instance exists, its component version. onClick opens one of three web pages
 * through an ACTION_VIEW intent, chosen by the tapped button's id.
 */
package com.zalmerel.dialer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalmerel.dialer.callback.DialerClient;
import com.goldlite.dialer.R;

public class AboutActivity extends Activity {
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fb:
			startActivity(new Intent( Intent.ACTION_VIEW,Uri.parse("https://social.example/pages/sample-app")));
			break;
		case R.id.gplus:
			startActivity(new Intent( Intent.ACTION_VIEW,Uri.parse("http://profiles.example/sample-app/")));
			break;
		case R.id.twitter:
			startActivity(new Intent( Intent.ACTION_VIEW,Uri.parse("https://microblog.example/sampleapp")));
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before setContentView.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		// Any exception, including a missing package entry, silently skips the label update.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			
			DialerClient dc =DialerClient.getInstance();
			
			// For example, version name "2.1" and component version "5" give "Version 2.1.5".
			if(dc!=null)
				version+="."+dc.GetComponentVersion();
			
			((TextView)this.findViewById(R.id.version)).setText("Version "+version);
		} catch (Exception ex) {

		}
	}
}
