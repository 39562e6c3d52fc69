/*
 * Loads calendar event instances for a five-day window around now through an asynchronous
 * CursorLoader and hands them to a Handler as JSON text. readCalendars starts at most one load at
 * a time. onLoadComplete builds an "events" array from the visible rows and posts it in a message
 * bundle under "calendar_json". It then resets the loader so that the next readCalendars call can
 * query again. The loader field is the only state the two methods share.
 */
package fi.gallaren.watcherwear;

import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;

import fi.gallaren.watchercommon.AnalyticsHandler;
import fi.gallaren.watchercommon.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarReader implements
        Loader.OnLoadCompleteListener<Cursor>
{
    private static final int LOADER_ID = 19;
    private static final String TAG = "CalendarReader";

    /**
     * Non-null from the start of a load until onLoadComplete clears it, so it serves as the busy
     * flag.
     */
    private CursorLoader mCursorLoader;
    private Context mContext;
    private Handler mMessageHandler;
    private WatcherService mService;

    public CalendarReader(Context context, Handler messageHandler, WatcherService parentService)
    {
        mContext = context;
        mMessageHandler = messageHandler;
        mService = parentService;
    }

    public final static String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT                  // 3
    };

    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;

    public void readCalendars()
    {
        // Run query
        // A non-null loader means a load is still running, so repeated calls do nothing until
        // onLoadComplete clears it.
        if(mCursorLoader == null)
        {
            try
            {
                // Called at 10:00 on day D, the window runs from 10:00 on D-1 to 10:00 on D+4,
                // five days in total.
                Calendar c_start = Calendar.getInstance();
                c_start.add(Calendar.DATE, -1);
                Calendar c_end = Calendar.getInstance();
                c_end.add(Calendar.DATE, 4);

                // Instances URIs take the window's begin and end, in milliseconds, as two appended
                // path segments in that order; recurring events come back as one row per
                // occurrence.
                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, c_start.getTimeInMillis());
                ContentUris.appendId(builder, c_end.getTimeInMillis());

                Uri uri = builder.build();

                // Launch Time Query
                String[] projection = new String[] { CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.VISIBLE};
                // The projection order fixes the indices onLoadComplete reads: 0 calendar id, 1
                // title, 3 begin, 4 end, 5 location, 6 all-day, 7 visible. The description at
                // index 2 is never copied. With no selection, rows from every calendar are
                // returned.
                String selection = null;
                mCursorLoader = new CursorLoader(mContext, uri, projection, selection, null, null);

                mCursorLoader.registerListener(LOADER_ID, this);
                mCursorLoader.startLoading();

            } catch (Exception e)
            {
                // Setup failures are only logged and are not rethrown to the caller.
                Log.i(TAG, "Trace " + android.util.Log.getStackTraceString(e));
                Log.e(TAG, "Fail " + e);
            }

        }

    }


    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {

        // Stays empty if JSON building throws, and the handler then receives an empty string
        // instead of a document.
        String calendar_data = "";

        try
        {
            JSONObject root = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            root.put("events", jsonArray);

            // A null cursor skips the loop and yields {"events":[]}.
            while (cursor != null && cursor.moveToNext()) {

                JSONObject je = null;

                // Only visible events are included
                if (cursor.getString(7).equals("1"))
                {
                    je = new JSONObject();
                    je.put("cal_id", cursor.getString(0) );
                    je.put("title", cursor.getString(1) );
                    // Begin and end are copied as the provider's millisecond values in string
                    // form, without reformatting.
                    je.put("dtStart", cursor.getString(3) );
                    je.put("dtEnd", cursor.getString(4) );
                    je.put("location", cursor.getString(5) );
                    je.put("all_day", cursor.getString(6) );
                    jsonArray.put(je);
                }
            }

            // Reports how many rows passed the visibility filter.
            AnalyticsHandler.logEvent("Calendar read", ""+jsonArray.length());

            calendar_data = root.toString();

        } catch (JSONException e) {
            Log.e(TAG, "error: " + e.getMessage());
        }


        // The message is sent on both the success and the JSON-failure path; only its data bundle
        // is filled in.
        android.os.Message msg = android.os.Message.obtain();
        Bundle b = new Bundle();
        b.putString("calendar_json",calendar_data);
        msg.setData(b);
        mMessageHandler.sendMessage(msg);

        // The loader is released here, closing its cursor and content observer, and cleared;
        // only this lets a later readCalendars call start a new load.
        loader.unregisterListener(this);
        loader.reset();
        mCursorLoader = null;

        // Short pause after sending the calendar json
        try {
            Thread.sleep(1000);                 //1000 milliseconds is one second.
        } catch(InterruptedException ex) {
            ex.printStackTrace();
        }

    }

}
