/*
 * Stores call history in a local SQLite table named calllog and reads it back as Vectors of
 * CallEntry. Callers construct it with a Context, call open to get a writable database, then query
 * or clear it, and call close when done. Reads return at most 50 rows, newest first, and return
 * null if open has not produced a database.
 */
package com.zalmerel.dialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;

import java.util.Vector;

public final class CallLogDatabase
{
    /**
     * Null until open succeeds, and still null after open when no Context was given.
     */
    public SQLiteDatabase database;
    private CallLogDbHelper dbHelper;
    private boolean open = false;

    public CallLogDatabase(Context context)
    {
        // With a null Context no helper exists, so open leaves database null.
        if (context != null)
            dbHelper = new CallLogDbHelper(context);
    }

    public final CallLogDatabase open()
    {
        if (dbHelper != null)
        {
            // On first use the helper creates the file and the table.
            database = dbHelper.getWritableDatabase();

            open = true;
        }
        else
        {
            database = null;
            open = false;
        }

        // Returns itself so construction and open can be chained.
        return this;
    }

    public final void close()
    {
        dbHelper.close();

        open = false;
    }

    public final Vector<CallEntry> getOutgoingCalls()
    {
        Vector<CallEntry> log = null;

        if (database != null)
        {
            log = new Vector<CallEntry>();

            // Keeps only answered outgoing calls (duration above zero), newest first.
            Cursor cursor = database.rawQuery("SELECT * FROM calllog WHERE duration > 0 AND type == 2 ORDER BY date DESC", null);

            int count = 0;

            // When there are no rows the Vector stays empty rather than null.
            if (cursor.moveToFirst())
            {
                do
                {
                    // Re-checks the type against the Android CallLog constant before building an
                    // entry.
                    if (cursor.getInt(cursor.getColumnIndex("type")) == CallLog.Calls.OUTGOING_TYPE)
                    {
                        CallEntry entry = new CallEntry();

                        entry.type = cursor.getInt(cursor.getColumnIndex("type"));
                        entry.id = cursor.getLong(cursor.getColumnIndex("_id"));
                        entry.name = cursor.getString(cursor.getColumnIndex("name"));
                        entry.number = cursor.getString(cursor.getColumnIndex("number"));
                        entry.date = cursor.getLong(cursor.getColumnIndex("date"));
                        // Read as an int and widened into the long field.
                        entry.duration = cursor.getInt(cursor.getColumnIndex("duration"));

                        log.add(entry);

                        count++;

                        // Stops after 50 entries; the rest of the cursor is skipped and the cursor
                        // is closed below.
                        if (count == 50)
                            break;
                    }
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Null when no database is open.
        return log;
    }

    public final Vector<CallEntry> getMissedCalls()
    {
        Vector<CallEntry> log = null;

        if (database != null)
        {
            log = new Vector<CallEntry>();

            // Returns every missed call regardless of duration.
            Cursor cursor = database.rawQuery("SELECT * FROM calllog WHERE type == 3 ORDER BY date DESC", null);

            int count = 0;

            if (cursor.moveToFirst())
            {
                do
                {
                    if (cursor.getInt(cursor.getColumnIndex("type")) == CallLog.Calls.MISSED_TYPE)
                    {
                        CallEntry entry = new CallEntry();

                        entry.type = cursor.getInt(cursor.getColumnIndex("type"));
                        entry.id = cursor.getLong(cursor.getColumnIndex("_id"));
                        entry.name = cursor.getString(cursor.getColumnIndex("name"));
                        entry.number = cursor.getString(cursor.getColumnIndex("number"));
                        entry.date = cursor.getLong(cursor.getColumnIndex("date"));
                        entry.duration = cursor.getInt(cursor.getColumnIndex("duration"));

                        log.add(entry);

                        count++;

                        if (count == 50)
                            break;
                    }
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        }

        return log;
    }

    public final void clearCallLog()
    {
        if (database != null)
        {
            // A null where clause deletes every row; the table itself remains.
            database.delete("calllog", null, null);
        }
    }

    private static final class CallLogDbHelper extends SQLiteOpenHelper
    {
        public CallLogDbHelper(Context context)
        {
            // Database file name and schema version 1.
            super(context, "com.zalmerel.tab", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase database)
        {
            // IF NOT EXISTS makes the statement harmless on an existing table, which onUpgrade
            // relies on.
            String statement = "CREATE TABLE IF NOT EXISTS calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT," +
                    "date INTEGER," +
                    "number TEXT," +
                    "type INTEGER," +
                    "duration INTEGER);";
            database.execSQL(statement);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
            // An upgrade only re-runs creation; with the table already present, existing rows and
            // columns stay as they are.
            onCreate(database);
        }
    }
}
