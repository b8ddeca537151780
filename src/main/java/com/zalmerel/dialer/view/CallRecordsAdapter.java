/*
 * Fills each row of the recorded-calls list from a CallRecord, reusing row views through a holder
 * stored as the view's tag. The day header appears only when the record's showHeader is set; the
 * time of day is formatted as hh:mm a and left blank for a null date; the delete icon calls
 * CallRecordsActivity.confirmDelete with the row's file name and position.
 */
package com.zalmerel.dialer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.goldlite.dialer.R;
import com.zalmerel.dialer.player.PlaybackCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/** Rows of the recorded calls list: optional day header, contact, time of day and delete control. */
public class CallRecordsAdapter extends ArrayAdapter<CallRecord> {
    private final LayoutInflater inflater;
    private final PlaybackCallback callback;
    /**
     * hh gives a 12-hour clock; for example, 14:05 shows as 02:05 PM, with the AM/PM text
     * following the default locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    public CallRecordsAdapter(ArrayList<CallRecord> list, Context context, PlaybackCallback callback) {
        super(context, R.layout.call_record_row, list);
        this.inflater = LayoutInflater.from(context);
        this.callback = callback;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and has its child views looked up; recycled rows reuse the
        // holder in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.call_record_row, parent, false);
            holder = new ViewHolder();
            holder.headerView = (TextView) convertView.findViewById(R.id.record_header);
            holder.contactView = (TextView) convertView.findViewById(R.id.record_contact);
            holder.timeView = (TextView) convertView.findViewById(R.id.record_time);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.record_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CallRecord record = getItem(position);
        // Both branches set visibility because a recycled row may still show an earlier row's
        // header.
        if (record.showHeader) {
            holder.headerView.setText(record.dateLabel);
            holder.headerView.setVisibility(View.VISIBLE);
        } else {
            holder.headerView.setVisibility(View.GONE);
        }
        holder.contactView.setText(record.contactName);
        holder.timeView.setText(record.date != null ? timeFormat.format(record.date) : "");
        // A fresh listener is set on every bind, so a recycled row deletes the record it shows now
        // rather than an earlier one.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallRecordsActivity.confirmDelete(record.fileName, position);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView headerView;
        TextView contactView;
        TextView timeView;
        ImageView deleteView;
    }
}
