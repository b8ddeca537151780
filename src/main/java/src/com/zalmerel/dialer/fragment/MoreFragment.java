package com.zalmerel.dialer.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.a.g;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalmerel.dialer.Main;
import com.zalmerel.dialer.PhoneStateReceiver;
import com.zalmerel.dialer.Preferences;
import com.zalmerel.dialer.PrefKeys;
import com.goldlite.dialer.R;

public class MoreFragment extends g implements View.OnClickListener {

	private ImageButton facebookButton, gplusButton, twitterButton, reconnectButton, ivrButton;
	private TextView versionText;

	@Override
	public final View a(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.more_fragment, parent, false);
	}

	@Override
	public final void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);
		B = true;

		reconnectButton = (ImageButton) H.findViewById(R.id.more_reconnect);
		ivrButton = (ImageButton) H.findViewById(R.id.more_ivr);

		gplusButton = (ImageButton) H.findViewById(R.id.gplus);
		facebookButton = (ImageButton) H.findViewById(R.id.fb);
		twitterButton = (ImageButton) H.findViewById(R.id.twitter);
		versionText = (TextView) H.findViewById(R.id.more_version);

		try {
			PackageInfo info = this.d().getPackageManager().getPackageInfo(this.d().getPackageName(), 0);
			String version = info.versionName;
			versionText.setText("Version " + version);

		} catch (Exception e) {

		}

		reconnectButton.setOnClickListener(this);
		ivrButton.setOnClickListener(this);

		gplusButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		Intent browserIntent;

		switch (v.getId()) {
		case R.id.fb:
			browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse("https://www.facebook.com/examplecompany"));
			a(browserIntent);
			break;

		case R.id.gplus:
			browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse("https://plus.google.com/000000000000000000000/"));
			a(browserIntent);
			break;
		case R.id.more_ivr:
			if (d() != null && !d().isFinishing()) {
				String ivrNumber = Preferences.getString(d(), PrefKeys.dialerIvrKey, "");
				if (!ivrNumber.equals("")) {
					PhoneStateReceiver.getDialer().callNumber(ivrNumber);
				}
			}
			
			break;
		case R.id.more_reconnect:
			if (d() != null && !d().isFinishing()) {
				Preferences.putInt(d(), PrefKeys.reauthCountKey, 0);
				PhoneStateReceiver.getDialer().loadBalance();
				((Main)d()).onBackPressed();
			}
			break;
		case R.id.twitter:
			browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse("https://twitter.com/examplecompany"));
			a(browserIntent);
			break;

		}

	}

}
