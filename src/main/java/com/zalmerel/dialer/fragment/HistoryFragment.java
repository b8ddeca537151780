/*
 * Shows a single list of the call log, with outgoing and missed calls merged and sorted newest
 * first, reloaded from the database each time the fragment resumes. Tapping a row passes that
 * entry's name and number, with 1, to submitContact on the hosting Main activity.
 */
package com.zalmerel.dialer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalmerel.dialer.Main;
import com.zalmerel.dialer.calllog.CallEntry;
import com.zalmerel.dialer.calllog.CallLogAdapter;
import com.zalmerel.dialer.calllog.CallLogDatabase;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener {

	private CallLogAdapter adapter;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		adapter = new CallLogAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return list;
	}

	@Override
	public final void onResume() {
		super.onResume();
		CallLogDatabase callLogDB = new CallLogDatabase(getActivity());
		callLogDB.open();
		Vector<CallEntry> entries = callLogDB.getOutgoingCalls();
		entries.addAll(callLogDB.getMissedCalls());
		callLogDB.close();
		// Comparing rhs before lhs sorts by date descending; for example, dates 200 and 100 put
		// 200 first.
		Collections.sort(entries, new Comparator<CallEntry>() {
			@Override
			public int compare(CallEntry lhs, CallEntry rhs) {
				return Long.compare(rhs.date, lhs.date);
			}
		});
		adapter.entries = entries;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the sorted vector that onResume last gave the adapter.
		CallEntry entry = adapter.entries.elementAt(position);
		((Main) getActivity()).submitContact(entry.name, entry.number, 1);
	}
}
