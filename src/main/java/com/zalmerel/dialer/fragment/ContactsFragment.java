package com.zalmerel.dialer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ContactsFragment extends Fragment {

	/**
	 * Static, so it survives the fragment being recreated while the picker is open.
	 */
	private static boolean pickerOpen = false;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	// opens the phone's contact picker each time the tab is shown; Main.onActivityResult reads request 88
	@Override
	public final void onResume() {
		super.onResume();
		// Resuming after the picker returns clears the flag instead of opening the picker again,
		// which would loop.
		if (pickerOpen) {
			pickerOpen = false;
			return;
		}
		pickerOpen = true;
		Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		getActivity().startActivityForResult(pick, 88);
	}

	// the tab is left (Main.onActivityResult goes back to the Dialer) before this fragment resumes again
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		pickerOpen = false;
	}
}
