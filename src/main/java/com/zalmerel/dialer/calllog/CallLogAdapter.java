/*
 * Binds a Vector of CallEntry rows to list item views. The caller assigns entries directly, and
 * the row count follows its size. Each row shows a name or number, an hh:mm:ss duration, a
 * relative date and a type icon. Recycled row views keep their child references in a ViewHolder
 * stored as the tag.
 */
package com.zalmerel.dialer.calllog;

import android.content.Context;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.goldlite.dialer.R;

import java.util.Vector;

public final class CallLogAdapter extends BaseAdapter
{
    /**
     * Assigned by callers; null means an empty list.
     */
    public Vector<CallEntry> entries;
    private LayoutInflater inflater;

    public CallLogAdapter(Context context)
    {
        inflater = LayoutInflater.from(context);
        entries = null;
    }

    @Override
    public final int getCount()
    {
        // A null Vector yields zero rows.
        return (entries != null ? entries.size() : 0);
    }

    @Override
    public final Object getItem(int position)
    {
        // Always null here, and getItemId always returns 0; rows are reached only by position
        // through entries.
        return null;
    }

    @Override
    public final long getItemId(int position)
    {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh holder is built on every call, but it is replaced by the tagged one when a view
        // is reused.
        ViewHolder holder = new ViewHolder();

        if (entries == null)
            return null;

        if (convertView == null)
        {
            // Inflated without a parent; the holder is attached as the tag so reuse skips the
            // findViewById lookups.
            convertView = inflater.inflate(R.layout.call_list, null);

            // Creates a ViewHolder and stores references to the child views
            // we want to bind data to.
            holder.nameView = (TextView) convertView.findViewById(R.id.line1);
            holder.durationView = (TextView) convertView.findViewById(R.id.duration);
            holder.numberView = (TextView) convertView.findViewById(R.id.number);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.call_type_icon);

            convertView.setTag(holder);
        }
        else
        {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        holder.nameView.setText("");
        // Recycled views still show the previous row's text, so every field is blanked before
        // binding.
        holder.durationView.setText("");
        holder.numberView.setText("");
        holder.dateView.setText("");

        long date = entries.elementAt(position).date;
        long duration = entries.elementAt(position).duration;
        int type = entries.elementAt(position).type;
        String name = entries.elementAt(position).name;
        String number = entries.elementAt(position).number;

        // An empty name falls back to showing the number.
        if (!name.equals(""))
            holder.nameView.setText(name);
        else
            holder.nameView.setText(number);

        // duration is in milliseconds: 3,725,000 ms gives 3725 s, which is 1 hour, 2 minutes and 5
        // seconds, shown as 01:02:05.
        long durtime = duration / 1000;
        long hours = durtime / 3600;
        long remainder = durtime % 3600;
        long minutes = remainder / 60;
        long seconds = remainder % 60;
        String durationText = String.format("%02d:%02d:%02d", hours, minutes, seconds);

        holder.durationView.setText(durationText);
        // Relative text with one-minute resolution, measured against the current clock.
        holder.dateView.setText(DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));

        // Types other than these three CallLog constants set no icon.
        switch (type)
        {
            case CallLog.Calls.INCOMING_TYPE:
                holder.typeIcon.setImageResource(android.R.drawable.sym_call_incoming);
                break;

            case CallLog.Calls.OUTGOING_TYPE:
                holder.typeIcon.setImageResource(android.R.drawable.sym_call_outgoing);
                break;

            case CallLog.Calls.MISSED_TYPE:
                holder.typeIcon.setImageResource(android.R.drawable.sym_call_missed);
                break;
        }

        // The number line is filled only when it differs from the top line, so an entry without a
        // name does not show its number twice.
        if (!number.equals(name))
            holder.numberView.setText(number);

        return convertView;
    }

    // The views that will hold the data of each item
    public static final class ViewHolder
    {
        TextView nameView;
        TextView numberView;
        TextView durationView;
        TextView dateView;
        ImageView typeIcon;
    }
}
