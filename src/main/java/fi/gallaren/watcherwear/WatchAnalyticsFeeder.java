/*
 * Buffers analytics events sent by the watch as JSON, de-duplicated by event id, and keeps the
 * most recently parsed session description. parseWatchEvents may be called any number of times to
 * add to the buffer. flushEvents then logs each buffered event, plus a session summary when a
 * session is known, through AnalyticsHandler and empties the buffer. The session survives a flush
 * and is replaced only by a later payload that contains one.
 */
package fi.gallaren.watcherwear;

import android.util.LongSparseArray;

import fi.gallaren.watchercommon.AnalyticsHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchAnalyticsFeeder {

    /**
     * Keyed by each event's "id", which doubles as its timestamp. LongSparseArray keeps keys
     * sorted, so flushing iterates events in ascending id order.
     */
    private LongSparseArray<WatchEvent> mEventsMap = new LongSparseArray<WatchAnalyticsFeeder.WatchEvent>();
    private WatchSession mSession;

    WatchSession getSession() {
        return mSession;
    }

    /**
     * Returns the length of the watch_events array, counting duplicates that were already
     * buffered, or 0 when the array is absent. On a JSONException the events added before the
     * failing entry stay buffered, the session is not parsed, and the return is 0.
     */
    public int parseWatchEvents(String json) {
        int eventsFound = 0;
        try {
            JSONObject rootObj = new JSONObject(json);
            if (rootObj.has("watch_events")) {
                JSONArray jArray = rootObj.getJSONArray("watch_events");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    long jId = jObj.getLong("id");
                    // Add event only if not there yet
                    if(mEventsMap.get(jId) == null) {
                        WatchEvent event = new WatchEvent(jObj);
                        mEventsMap.append(jId, event);
                    }
                }
                eventsFound = jArray.length();
            }
            if(rootObj.has("session")) {
                JSONObject jSessionObj = rootObj.getJSONObject("session");
                // Replaces any earlier session. A malformed session object throws first, so the
                // previous session is kept.
                mSession = new WatchSession(jSessionObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventsFound;
    }

    /**
     * The session summary is logged only when some payload has contained a session. The event
     * buffer is cleared either way.
     */
    public void flushEvents(AnalyticsHandler analytics) {
        for(int i = 0;i < mEventsMap.size();i++) {
            WatchEvent e = mEventsMap.valueAt(i);
            AnalyticsHandler.logEvent("Watch: " + e.eventType, e.convertToMap());
        }

        if (mSession != null) {
            // Store session data
            Map<String, String> params = new HashMap<String, String>();
            params.put("Version", mSession.version);
            params.put("Device", mSession.device);
            // Counted before the buffer is cleared below.
            params.put("Flushed Events Count", "" + mEventsMap.size());
            AnalyticsHandler.logEvent("Watch: Events Flushed", params);
        }
        mEventsMap.clear();
    }

    public class WatchSession {

        public class Weather {
            int visible;
        }

        String version;
        String device;
        boolean roundFace;
        Weather weather;

        /**
         * Version, Device, RoundFace and Weather.visible are all required. A missing key throws
         * JSONException out to parseWatchEvents.
         */
        WatchSession(JSONObject object) throws JSONException {
            version = object.getString("Version");
            device = object.getString("Device");
            roundFace = object.getBoolean("RoundFace");

            weather = new Weather();
            weather.visible = object.getJSONObject("Weather").getInt("visible");
        }
    }

    private class WatchEvent {

        String eventType;
        int faceIndex;
        int hourOfDay;
        int minutesOfHour;
        int hourOfDayRounded;
        int minutesOfHourRounded;
        String weekDay;
        long timeDeltaToLastScreenOn;
        int nextEventMinutes;
        int nextEventMinutesRounded;
        int nextEventHours;
        int numVisibleEvents;
        long timestamp;

        /**
         * Rounding uses integer division. At 14:45, hourOfDayRounded is 15 and
         * minutesOfHourRounded is 40; 23:30 wraps to hour 0. nem 135 gives rounded minutes 130 and
         * 2 hours.
         */
        WatchEvent(JSONObject object) throws JSONException {
            eventType = object.getString("et");
            faceIndex = object.getInt("f");
            hourOfDay = object.getInt("t_h");
            minutesOfHour = object.getInt("t_m");
            hourOfDayRounded = hourOfDay;
            if (minutesOfHour >= 30) {
                hourOfDayRounded = (hourOfDayRounded + 1) % 24;
            }
            minutesOfHourRounded = (minutesOfHour / 10) * 10;
            weekDay = object.getString("t_wd");
            timeDeltaToLastScreenOn = object.getLong("td_lso");
            nextEventMinutes = object.getInt("nem");
            nextEventMinutesRounded = (nextEventMinutes / 10) * 10;
            nextEventHours = nextEventMinutes / 60;
            numVisibleEvents = object.getInt("nve");
            timestamp = object.getLong("id");
        }

        Map<String, String> convertToMap() {

            Map<String, String> params = new HashMap<String, String>();

            params.put("Face", "" + faceIndex);
            params.put("Hour of Day", "" + hourOfDay);
            params.put("Minutes of Hour (Rounded)", "" + minutesOfHourRounded);
            params.put("Weekday", weekDay);
            // td_lso is treated as milliseconds and truncated to whole minutes, so 150000 becomes
            // "2".
            params.put("Time Last Screen On (mins)", "" + (timeDeltaToLastScreenOn / 1000 / 60));
            params.put("Next Event Minutes (Rounded)", "" + nextEventMinutesRounded);
            params.put("Next Event Hours", "" + nextEventHours);
            params.put("Num Visible Events", "" + numVisibleEvents);
            params.put("Timestamp", "" + timestamp);

            return params;
        }
    }
}
