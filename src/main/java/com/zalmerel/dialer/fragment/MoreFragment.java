/*
 * Shows a menu screen with the app version, social profile links, a reconnect action and an IVR
 * call action. onCreateView inflates the layout, and onActivityCreated, which needs that view to
 * exist, looks up the widgets, fills the version label and routes every button click to this
 * fragment's onClick. Link buttons open a web page through an ACTION_VIEW intent. Reconnect and
 * IVR go through the dialer returned by PhoneStateReceiver.getDialer() and run only while the host
 * activity is attached and not finishing.
 */
package com.zalmerel.dialer.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class MoreFragment extends Fragment implements View.OnClickListener {

	private ImageButton facebookButton, gplusButton, twitterButton, reconnectButton, ivrButton;
	private TextView versionText;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view to
		// parent itself.
		return inflater.inflate(R.layout.more_fragment, parent, false);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);

		reconnectButton = (ImageButton) getView().findViewById(R.id.more_reconnect);
		ivrButton = (ImageButton) getView().findViewById(R.id.more_ivr);

		gplusButton = (ImageButton) getView().findViewById(R.id.gplus);
		facebookButton = (ImageButton) getView().findViewById(R.id.fb);
		twitterButton = (ImageButton) getView().findViewById(R.id.twitter);
		versionText = (TextView) getView().findViewById(R.id.more_version);

		try {
			// Flags of 0 request only the basic package record. The label reads "Version " plus
			// versionName, so versionName "2.1" gives "Version 2.1". If the lookup throws, the
			// label keeps its layout text.
			PackageInfo info = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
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
			startActivity(browserIntent);
			break;

		case R.id.gplus:
			browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse("https://plus.google.com/000000000000000000000/"));
			startActivity(browserIntent);
			break;
		case R.id.more_ivr:
			if (getActivity() != null && !getActivity().isFinishing()) {
				// An empty string is the default when no IVR number is stored, so nothing is
				// dialled until one has been saved.
				String ivrNumber = Preferences.getString(getActivity(), PrefKeys.dialerIvrKey, "");
				if (!ivrNumber.equals("")) {
					PhoneStateReceiver.getDialer().callNumber(ivrNumber);
				}
			}
			
			break;
		case R.id.more_reconnect:
			if (getActivity() != null && !getActivity().isFinishing()) {
				// The stored re-auth counter is reset to zero before the balance reload is
				// requested, and then the activity's back handling closes this screen.
				Preferences.putInt(getActivity(), PrefKeys.reauthCountKey, 0);
				PhoneStateReceiver.getDialer().loadBalance();
				((Main)getActivity()).onBackPressed();
			}
			break;
		case R.id.twitter:
			browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse("https://twitter.com/examplecompany"));
			startActivity(browserIntent);
			break;

		}

	}

}
