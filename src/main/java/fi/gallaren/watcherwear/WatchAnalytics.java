/*
 * Queues watch face usage events and turns them into JSON records for an analytics message.
 * Callers post events with postTrackWatchFaceEvent. processPendingEvents later converts the queue
 * into entries of mJsonEventArray, adding clock time and values from a WatchFaceInfo. getEvents
 * wraps the array with session info into a string and remembers how many entries it carried, and
 * resetEvents drops exactly that many from the front once the message is delivered.
 */
package fi.gallaren.watcherwear;

import android.util.SparseArray;

import fi.gallaren.watchercommon.Log;
import fi.gallaren.watchercommon.WatchFaceInfo;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchAnalytics {

    /**
     * Only the four ids mapped in the constructor become records; any other id is logged and
     * dropped during processing.
     */
    static final int WATCH_EVENT_SCREEN_ON = 1;
    static final int WATCH_EVENT_TAPPED = 2;
    static final int WATCH_EVENT_AMBIENT = 3;
    static final int WATCH_EVENT_SCREEN_OFF = 4;

    private long mLastScreenOn = 0;

    /**
     * Grows until resetEvents trims it, so entries survive failed sends.
     */
    JSONArray mJsonEventArray = new JSONArray();
    // How many events the last getEvents put into a message.
    private int mSentEvents = 0;
    private SparseArray<String> mEventStringIdMap = new SparseArray<>();
    private Vector<PendingEvent> mPendingEvents;

    public WatchAnalytics() {
        mEventStringIdMap.append(WATCH_EVENT_SCREEN_ON, "Screen On");
        mEventStringIdMap.append(WATCH_EVENT_TAPPED, "Tapped");
        mEventStringIdMap.append(WATCH_EVENT_AMBIENT, "Ambient");
        mEventStringIdMap.append(WATCH_EVENT_SCREEN_OFF, "Screen Off");
        mPendingEvents = new Vector<PendingEvent>();
    }

    /**
     * Timestamp and screen-on delta are fixed now, at posting time, not when the event is
     * processed.
     */
    public void postTrackWatchFaceEvent(int eventType, int currentView) {
        PendingEvent pe = new PendingEvent(eventType, currentView);
        mPendingEvents.add(pe);
    }

    public void processPendingEvents(WatchFaceInfo watchFaceInfo) {
        for (int i = 0; i < mPendingEvents.size(); ++i) {
            PendingEvent pe = mPendingEvents.get(i);
            if (pe != null) {
                trackWatchFaceEvent(pe, watchFaceInfo);
            }
        }
        // Clearing happens after every entry is handled, unknown types included, so none is
        // retried.
        mPendingEvents.clear();
    }

    /**
     * For example, if getEvents packed 5 entries and 2 more were added before delivery, the loop
     * removes index 0 five times and leaves the 2 newer ones.
     */
    public void resetEvents() {
        // Events added after the message was built stay for the next one.
        for (int i = 0; i < mSentEvents; i++)
            mJsonEventArray.remove(0);
        mSentEvents = 0;
    }

    /**
     * Returns null if a JSONException occurs while building or serializing.
     */
    public String getEvents(JSONObject sessionInfoJson) {
        final JSONObject rootJson = new JSONObject();
        String s = null;
        try {
            rootJson.put("watch_events", mJsonEventArray);
            // Counted before serializing so resetEvents knows how many leading entries this
            // message holds.
            mSentEvents = mJsonEventArray.length();
            rootJson.put("session", sessionInfoJson);
            s = rootJson.toString();
            Log.d("WATCH_ANALYTICS", s);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Hour, minute and weekday come from the moment of processing, while id and td_lso come from
     * the PendingEvent, so the two can differ when processing is delayed.
     */
    private void  trackWatchFaceEvent(PendingEvent pe, WatchFaceInfo watchFaceInfo) {

        String eventStringId = mEventStringIdMap.get(pe.eventType);
        // Build the analytics event and append it to the event array
        if (eventStringId == null) {
            Log.e("WATCH_ANALYTICS", "Undefined event type: " + pe.eventType);
        } else {
            final JSONObject eventJson = new JSONObject();
            GregorianCalendar time = new GregorianCalendar();
            try {
                eventJson.put("et", eventStringId);
                eventJson.put("f", pe.faceIndex);
                int hour = time.get(GregorianCalendar.HOUR_OF_DAY);
                int min = time.get(GregorianCalendar.MINUTE);
                // Locale.US yields English weekday names such as "Monday" whatever the device
                // language.
                SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.US);
                String day = dayFormat.format(time.getTime());

                eventJson.put("t_h", hour);
                eventJson.put("t_m", min);
                eventJson.put("t_wd", day);
                eventJson.put("td_lso", pe.timeDeltaToLastScreenOn);
                // nem and nve are read from watchFaceInfo at processing time, the same values for
                // every event in one batch.
                eventJson.put("nem", watchFaceInfo.getMinutesToNextEvent());
                eventJson.put("nve", watchFaceInfo.getNumVisibleEvents());
                eventJson.put("id", pe.timeStamp);
                mJsonEventArray.put(eventJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An inner class, so the constructor can read and update the outer mLastScreenOn.
     */
    private class PendingEvent {
        int eventType;
        int faceIndex;
        long timeDeltaToLastScreenOn;
        long timeStamp;

        PendingEvent(int eventType, int currentView) {
            this.eventType = eventType;
            this.faceIndex = currentView;
            timeStamp = System.currentTimeMillis();
            timeDeltaToLastScreenOn = 0;
            // Zero means no screen-on has been posted yet, so the delta stays 0 until one is.
            // Example: screen on at 1000 ms and a tap at 4000 ms give td_lso 3000.
            if (mLastScreenOn != 0) {
                timeDeltaToLastScreenOn = timeStamp - mLastScreenOn;
            }
            // Updated after the delta is taken, so a screen-on event measures from the previous
            // screen-on.
            if (eventType == WATCH_EVENT_SCREEN_ON) {
                mLastScreenOn = timeStamp;
            }
        }
    }
}
