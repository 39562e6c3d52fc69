/*
 * Reacts to every broadcast it receives by starting WatcherService with the action "ReadCalendar",
 * so each delivered notification triggers a fresh calendar read.
 */
package fi.gallaren.watcherwear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fi.gallaren.watchercommon.Log;

public class CalendarChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CalenderChangeReceiver", "Changed " + context);
        Intent i = new Intent(context, WatcherService.class);
        i.setAction("ReadCalendar");
        context.startService(i);
    }
}
