/*
 * Lists recorded call files from a records folder on external storage, newest first, with a day
 * header above the first entry of each day. onCreate builds the folder path and starts
 * RecordLoadTask, which reads and sorts the files off the main thread. When the task finishes, it
 * marks the headers, installs the adapter and opens AudioPlayerActivity for a tapped row. The
 * folder path, this activity and the adapter are kept in static fields so the static confirmDelete
 * can show its dialog and remove a row.
 */
package com.zalmerel.dialer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalmerel.dialer.player.PlaybackCallback;
import com.goldlite.dialer.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class CallRecordsActivity extends Activity implements PlaybackCallback{
	ArrayList<CallRecord> records;
	ListView recordList;
	/**
	 * Ends with a slash; it is also passed as the directory extra to the player.
	 */
	public static String recordsDir;
	public static Context appContext;
	public static CallRecordsAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call_records_layout);
        String rootEnv = Environment.getExternalStorageDirectory().toString();
        Context context = getApplicationContext();
        // The folder is named after the app's visible label, as in storage root/label/records/.
        String topDir = rootEnv + "/" + context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() + "/records/";
        recordsDir=topDir;
		recordList = (ListView) findViewById(R.id.list);
		recordList.setBackgroundColor(Color.parseColor("#ECEFF1"));
		// Static so confirmDelete can build its dialog on this activity; it is cleared in
		// onDestroy.
		appContext=this;
		new RecordLoadTask(getApplicationContext()).execute();
	}
	@Override
	protected void onDestroy() {
		// Clears the statics only while they still belong to this instance, so destroying an older
		// instance does not wipe a newer one's references.
		if (appContext == this) {
			appContext = null;
			adapter = null;
		}
		super.onDestroy();
	}
	/**
	 * Counts whole days since the epoch in local time by adding the zone offset before dividing.
	 * For example, 23:00 UTC on day 0 with a +1 hour offset gives (82800000 + 3600000) / 86400000
	 * = 1, the next local day.
	 */
	private static int dayIndex(long time) {
		int tz = TimeZone.getDefault().getOffset(time);
		return (int) ((time + tz) / DateUtils.DAY_IN_MILLIS);
	}
	/**
	 * Compares local day numbers, so "Today" and "Yesterday" follow the calendar, not a rolling 24
	 * hours.
	 */
	static String dayLabel(long time) {
		int now = dayIndex(System.currentTimeMillis());
		int day = dayIndex(time);
		return (day == now) ? "Today" :
				(day == (now - 1)) ? "Yesterday" :
						new SimpleDateFormat("EEE, MMM dd, yyyy").format(new Date(time));
	}

	final class RecordLoadTask extends AsyncTask<Void, Void, ArrayList<CallRecord>> {
		 private Context context;
		  
		  public RecordLoadTask(Context context) {
		    this.context = context;
		  }
		@Override
		protected ArrayList<CallRecord> doInBackground(Void... params) {
			// Replaces the activity's list on each run before the folder check, so an unreadable
			// folder leaves an empty list and returns null.
			CallRecordsActivity.this.records = new ArrayList<CallRecord>();
			File dir = new File(recordsDir);
			if (!dir.canRead()) return null;
			File[] list = dir.listFiles();
			// Sorts by name first. Collections.sort is stable, so files with equal dates keep name
			// order after the date sort.
			Arrays.sort(list);
			for (File f : list) {
				Date d = new Date(f.lastModified());
				records.add(new CallRecord(f.getName(), d));
			}
			// newest first
			Collections.sort(records, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					CallRecord c1 = (CallRecord) lhs;
					CallRecord c2 = (CallRecord) rhs;
					// The reversed arguments give descending dates, newest first.
					return c2.date.compareTo(c1.date);
				}
			});
			return records;
		}
        
        @Override
        protected void onPostExecute(ArrayList<CallRecord> list) {
            // A null or empty result leaves the list with no adapter.
            if (list != null && list.size() != 0) {
                if (list != null && list.size() > 0) {

                    // Headers go on the first record and on each record whose local day differs
                    // from the one before. For example, today 10:00, today 08:00 and yesterday
                    // 20:00 get headers true, false, true, labelled Today and Yesterday.
                    int index = dayIndex(list.get(0).time);
                    list.get(0).showHeader = true;
                    list.get(0).dateLabel = dayLabel(list.get(0).time);

                    for (int i = 1; i < list.size(); i++) {
                        int id = dayIndex(list.get(i).time);
                        if (index == id) {
                            list.get(i).showHeader = false;
                        } else {
                            index = id;
                            list.get(i).showHeader = true;
                            list.get(i).dateLabel = dayLabel(list.get(i).time);
                        }
                    }


                    // Published through the static field so confirmDelete can remove rows.
                    adapter = new CallRecordsAdapter(list, context, CallRecordsActivity.this);
                    recordList.setAdapter(adapter);
                    recordList.refreshDrawableState();
                    recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // These extra keys match the ones AudioPlayerActivity reads; the date
                            // is sent as preformatted text.
                            CallRecord Item = list.get(position);
                            Intent audioPlayerIntent = new Intent(getApplicationContext(), AudioPlayerActivity.class);
                            audioPlayerIntent.putExtra("filePath", recordsDir);
                            audioPlayerIntent.putExtra("fileName", Item.fileName);
                            audioPlayerIntent.putExtra("contactName", Item.contactName);
                            audioPlayerIntent.putExtra("dateCreated", new SimpleDateFormat("d MMM yyyy hh:mm:ss a").format(Item.date));
                            startActivity(audioPlayerIntent);
                        }
                    });
                }
            }
         }
	}

	/**
	 * Depends on appContext and adapter having been set by a live instance. position must still
	 * index the same row when Yes is pressed.
	 */
	public static void confirmDelete(final String fileName, int position){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
		appContext);
		// set title
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setIcon(R.drawable.ic_launcher);
		// set dialog message
		alertDialogBuilder
		.setMessage("Are you sure to Delete?")
		.setCancelable(false)
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {

					// Acts only if the file still exists. It removes the row from the adapter
					// first, then deletes the file and refreshes the list.
					File file = new File(recordsDir, fileName);
  					if (file.exists()) {
						adapter.remove(adapter.getItem(position));

  						file.delete();
  						adapter.notifyDataSetChanged();
  					}

				}

		})
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int id) {

			dialog.cancel();
		}
		});
 
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
      
		// show it
		alertDialog.show();
	}
}
