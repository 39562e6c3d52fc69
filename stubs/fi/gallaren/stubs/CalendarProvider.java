/*
 * Stand-in for the system calendar provider (content://com.android.calendar), which these machines
 * lack: it stores the events inserted through CalendarContract.Events and answers
 * CalendarContract.Instances queries (begin and end in the path) with the visible events that
 * overlap that window. A change notifies (the cursors it returned too) and sends PROVIDER_CHANGED,
 * as the real provider does.
 */
package fi.gallaren.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

public class CalendarProvider extends ContentProvider {
    private final List<ContentValues> mEvents = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues event = new ContentValues(values);
        event.put(CalendarContract.Events._ID, mEvents.size() + 1);
        mEvents.add(event);
        changed();
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, mEvents.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0, unlike the system provider, which removes the matching
        // rows.
        return 0;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        long begin = Long.parseLong(path.get(path.size() - 2));
        long end = Long.parseLong(path.get(path.size() - 1));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues event : mEvents) {
            long start = event.getAsLong(CalendarContract.Events.DTSTART);
            long stop = event.getAsLong(CalendarContract.Events.DTEND);
            if (start < end && stop > begin) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = column(event, projection[i], start, stop);
                }
                cursor.addRow(row);
            }
        }
        cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return cursor;
    }

    private static Object column(ContentValues event, String name, long start, long stop) {
        switch (name) {
            case CalendarContract.Instances.BEGIN: return start;
            case CalendarContract.Instances.END: return stop;
            case CalendarContract.Instances.VISIBLE: return 1;
            default: return event.get(name);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates nothing and returns 0, while the system provider changes the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
        getContext().sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
    }
}
