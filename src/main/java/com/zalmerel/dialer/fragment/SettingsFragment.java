/*
 * Edits the account settings stored through Preferences: opcode, username, password, phone, echo
 * cancellation and optional custom auth and DNS IPv4 addresses. onActivityCreated binds the
 * widgets and listeners, and onResume refills the fields from the stored values each time the
 * screen shows. onClick validates the input, compares it with what is stored and writes only when
 * something differs. The echo checkbox is saved on each tap, separately from Save. A successful
 * save writes the credentials, derives a login ID, resets the re-auth counter, reloads the balance
 * and returns to the host activity, which must be a Main for the cast in returnToMain to succeed.
 */
package com.zalmerel.dialer.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.DialerManager;
import com.zalmerel.dialer.DialogUtils;
import com.zalmerel.dialer.Main;
import com.zalmerel.dialer.PhoneStateReceiver;
import com.zalmerel.dialer.Preferences;
import com.zalmerel.dialer.PrefKeys;
import com.zalmerel.dialer.auth.AuthController;
import com.goldlite.dialer.R;

import java.util.Random;

public class SettingsFragment extends Fragment implements View.OnClickListener {

	private EditText opcodeInput, usernameInput, passwordInput, phoneInput;
	CheckedTextView echoCancelCheckBox;
	private Button saveButton, cancelButton;
	private ImageView updateNowView;
	private LinearLayout opcodeLayout;
	/**
	 * Characters the random login ID is drawn from; the array's length sets the range passed to
	 * nextInt.
	 */
	private static char[] DIGITS = "0123456879".toCharArray();

	/**
	 * Leaves this screen through the host activity's back handling; the cast throws
	 * ClassCastException if the host is not a Main.
	 */
	private void returnToMain() {
		((Main) getActivity()).onBackPressed();
	}

	/**
	 * Modal message box with one OK button that simply cancels it; it can also be dismissed with
	 * the back key because it is cancellable.
	 */
	private void showDialog(String title, String message) {
		new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setTitle(title)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setCancelable(true).show();
	}

	private static boolean isNumeric(String input) {
		// String.matches must match the whole input, so "123" passes while "12a" and the empty
		// string fail.
		return input.matches("[0-9]+");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_fragment, parent, false);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance across configuration changes, although the widget lookups
		// below run again on each new view.
		setRetainInstance(true);

		opcodeLayout = (LinearLayout) getView().findViewById(R.id.opcodeLayout);
		opcodeInput = (EditText) getView().findViewById(R.id.opcode);
		usernameInput = (EditText) getView().findViewById(R.id.username);
		passwordInput = (EditText) getView().findViewById(R.id.password);
		phoneInput = (EditText) getView().findViewById(R.id.phone);
		echoCancelCheckBox = (CheckedTextView) getView().findViewById(R.id.echoCancel);
		saveButton = (Button) getView().findViewById(R.id.save);
		cancelButton = (Button) getView().findViewById(R.id.cancel);

		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		echoCancelCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Stores the negation of the current checked state before flipping the box, so the
				// stored value equals the new state. An unchecked box stores true and then becomes
				// checked.
				Preferences.putBoolean(CksTabService.getAppContext(), PrefKeys.echoOptionKey, !(echoCancelCheckBox.isChecked()));
				echoCancelCheckBox.setChecked(!echoCancelCheckBox.isChecked());
			}
		});
		updateNowView = (ImageView) getView().findViewById(R.id.update_now_settings);
		updateNowView.setOnClickListener(this);

		// The update shortcut stays visible only when the stored update flag reports an available
		// update.
		if (!PrefKeys.isDialerUpdateAvailable(CksTabService.getAppContext())){
			updateNowView.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.cancel:
			returnToMain();
			break;

		case R.id.save:
			/* Validate Inputs */
			boolean validInputs = true;
			// The opcode is checked only while its row is visible; when the row is hidden,
			// validation starts with the username.
			if (opcodeLayout.getVisibility() == View.VISIBLE) {
				if (opcodeInput.getText().toString().length() <= 0) {
					showDialog("Error", "Please enter Opcode");
					validInputs = false;
				} else if (!isNumeric(opcodeInput.getText().toString())) {
					showDialog("Error", "Opcode must be numeric");
					validInputs = false;
				}
			}

			if (validInputs) {
					// Only the first failing field is reported, so an empty username is flagged
					// even if the password is also empty. Phone may be left empty, but if filled
					// it must be digits only.
					if (usernameInput.getText().toString().length() <= 0) {
						showDialog("Error", "Please enter Username");
						validInputs = false;
					} else if (passwordInput.getText().toString().length() <= 0) {
						showDialog("Error", "Please enter Password");
						validInputs = false;
					} else if (phoneInput.getText().toString().length() > 0
							&& !isNumeric(phoneInput.getText().toString())) {
						showDialog("Error", "Phone number must be numeric");
						validInputs = false;
					}
				
			}

			if (validInputs) {
				boolean isChanged = false;

				// Change detection stops at the first difference found, checking the custom auth
				// IP, then the custom DNS IP, then the credential fields. If nothing differs, Save
				// does nothing and the screen stays open.
				if (DialerManager.customAuthEnabled) {
					String savedAuthIp = Preferences.getString(getActivity(), "auth_ip_1", "");
					if (!((TextView) getView().findViewById(R.id.authET)).getText().toString().equals(savedAuthIp))
						isChanged = true;
				}

				if (!isChanged && DialerManager.customDnsEnabled) {
					String savedDnsIp = Preferences.getString(getActivity(), "dns_ip_custom", "");
					if (!((TextView) getView().findViewById(R.id.dnsET)).getText().toString().equals(savedDnsIp))
						isChanged = true;
				}

				if (!isChanged) {
					int saved_opcode = Preferences.getInt(CksTabService.getAppContext(), PrefKeys.opcodeKey, 0);
					String saved_username = Preferences.getString(CksTabService.getAppContext(), PrefKeys.usernameKey, "");
					String saved_password = Preferences.getString(CksTabService.getAppContext(), PrefKeys.passwordKey, "");
					String saved_phone = Preferences.getString(CksTabService.getAppContext(), PrefKeys.phoneNoKey, "");

					if (opcodeLayout.getVisibility() == View.VISIBLE) {
						// The opcode is compared as an int, so "007" typed in the field equals a
						// stored 7 and counts as unchanged.
						int newOpcode = Integer.parseInt(opcodeInput.getText().toString());
						isChanged = newOpcode != saved_opcode || !usernameInput.getText().toString().equals(saved_username)
								|| !passwordInput.getText().toString().equals(saved_password)
								|| !phoneInput.getText().toString().equals(saved_phone);
					} else {
						isChanged = !usernameInput.getText().toString().equals(saved_username)
								|| !passwordInput.getText().toString().equals(saved_password)
								|| !phoneInput.getText().toString().equals(saved_phone);
					}
				}

				if (isChanged) {
					/* Save Values */
					Preferences.putBoolean(CksTabService.getAppContext(), PrefKeys.dialerOpcodeEditKey, PrefKeys.opcodeEditAllowed);
					Preferences.putInt(CksTabService.getAppContext(), PrefKeys.opcodeKey, Integer.parseInt(opcodeInput.getText().toString()));
					Preferences.putString(CksTabService.getAppContext(), PrefKeys.usernameKey, usernameInput.getText().toString());
					Preferences.putString(CksTabService.getAppContext(), PrefKeys.passwordKey, passwordInput.getText().toString());

					String username = usernameInput.getText().toString();
					String phone = phoneInput.getText().toString();

					String loginID = "";

					// A non-empty phone becomes the login ID. Otherwise a numeric username such as
					// "5551234" is used as is, and any other username gets nine random characters
					// from DIGITS. The result is stored as the phone number and shown in the phone
					// field.
					if (phone.length() <= 0) {
						if (!isNumeric(username)) {
							// No phone and a non-numeric username: use a random 9-digit login ID
							Random rng = new Random();
							char[] text = new char[9];
							for (int i = 0; i < text.length; i++) {
								text[i] = DIGITS[rng.nextInt(DIGITS.length)];
							}
							loginID = new String(text);
						} else {
							loginID = username;
						}
					} else {
						loginID = phone;
					}

					Preferences.putString(CksTabService.getAppContext(), PrefKeys.phoneNoKey, loginID);
					phoneInput.setText(loginID);

					Preferences.putBoolean(CksTabService.getAppContext(), PrefKeys.noProfileKey, true);
					// Every saved change zeroes the same re-auth counter that the reconnect action
					// on the More screen resets.
					Preferences.putInt(CksTabService.getAppContext(), PrefKeys.reauthCountKey, 0);

					if (DialerManager.customAuthEnabled) {
						String authIp = ((TextView) getView().findViewById(R.id.authET)).getText().toString().trim();

						// On an invalid address a dialog is shown and break leaves the switch. The
						// toast, balance reload and return are then skipped, while the credentials
						// written above stay stored.
						if (AuthController.isValidIpv4(authIp)) {
							Preferences.putString(getActivity(), "auth_ip_1", authIp);
						} else {
							DialogUtils.showDialog(getContext(), "Please Enter valid IP Address");
							break;
						}

					}

					if (DialerManager.customDnsEnabled) {
						String dnsIp = ((TextView) getView().findViewById(R.id.dnsET)).getText().toString().trim();

						if (AuthController.isValidIpv4(dnsIp)) {
							Preferences.putString(getActivity(), "dns_ip_custom", dnsIp);
						} else {
							DialogUtils.showDialog(getContext(), "Please Enter valid IP Address");
							break;
						}

					}

					Toast.makeText(getActivity(), "Settings Updated", Toast.LENGTH_SHORT).show();
					// The balance reload is requested only after all values above are stored, and
					// then the screen closes.
					PhoneStateReceiver.getDialer().loadBalance();
					returnToMain();
				}
			}
			break;
		case R.id.update_now_settings:
			// The market link is built from this app's own package name. Any failure to start it,
			// such as no activity handling market URIs, is only logged.
			if (getActivity() != null && !getActivity().isFinishing()) {
				try {
					String appPackageName = CksTabService.getAppContext().getPackageName();
					Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + appPackageName));
					startActivity(browserIntent);
				} catch (Exception e) {
					Log.e("Update download failed", e.toString());
				}
			}
			break;
		}

	}

	@Override
	public final void onResume() {
		super.onResume();

		Preferences.getBoolean(CksTabService.getAppContext(), PrefKeys.noProfileKey, false);

		// Everything is read back on each resume, so the fields show the stored state and any
		// unsaved edits are discarded. A stored opcode of 0, which is also the default when none
		// exists, is shown as an empty field.
		int saved_opcode = Preferences.getInt(CksTabService.getAppContext(), PrefKeys.opcodeKey, 0);
		String saved_username = Preferences.getString(CksTabService.getAppContext(), PrefKeys.usernameKey, "");
		String saved_password = Preferences.getString(CksTabService.getAppContext(), PrefKeys.passwordKey, "");
		String saved_phone = Preferences.getString(CksTabService.getAppContext(), PrefKeys.phoneNoKey, "");
		boolean echoChecked = Preferences.getBoolean(CksTabService.getAppContext(), PrefKeys.echoOptionKey, PrefKeys.echoOptionDefault);

		// Writes the opcode-edit flag from PrefKeys.opcodeEditAllowed on every resume, as Save
		// also does.
		Preferences.putBoolean(CksTabService.getAppContext(), PrefKeys.dialerOpcodeEditKey, PrefKeys.opcodeEditAllowed);

		opcodeInput.setText(saved_opcode == 0 ? "" : Integer.toString(saved_opcode));
		usernameInput.setText(saved_username);
		passwordInput.setText(saved_password);
		phoneInput.setText(saved_phone);
		echoCancelCheckBox.setChecked(echoChecked);

		// The custom auth and DNS rows are shown only when their DialerManager switches are on.
		// The same switches decide whether Save compares and stores those addresses.
		if (DialerManager.customAuthEnabled) {
			String authIp = Preferences.getString(getActivity(), "auth_ip_1", "");
			getView().findViewById(R.id.custom_auth_container).setVisibility(View.VISIBLE);
			if (authIp != null)
				((TextView) getView().findViewById(R.id.authET)).setText(authIp);

		} else {
			getView().findViewById(R.id.custom_auth_container).setVisibility(View.GONE);
		}

		if (DialerManager.customDnsEnabled) {
			String dnsIp = Preferences.getString(getActivity(), "dns_ip_custom", "");
			getView().findViewById(R.id.custom_dns_container).setVisibility(View.VISIBLE);
			if (dnsIp != null)
				((TextView) getView().findViewById(R.id.dnsET)).setText(dnsIp);

		} else {
			getView().findViewById(R.id.custom_dns_container).setVisibility(View.GONE);
		}
	}
}
