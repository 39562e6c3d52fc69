/*
 * Checks the watch analytics from both ends. WatchAnalytics turns posted watch-face events into
 * JSON with timing and face details. WatchAnalyticsFeeder reads such JSON batches back and logs
 * them through FlurryAgent, whose EVENTS list the test reads as strings.
 */
package fi.gallaren.watcherwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;

import fi.gallaren.watchercommon.AnalyticsHandler;
import fi.gallaren.watchercommon.WatchFaceInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WatchAnalyticsTest {

    @Test
    public void eventsCarryTheirFieldsAndTheTimeSinceTheLastScreenOn() throws Exception {
        WatchAnalytics analytics = new WatchAnalytics();
        // Robolectric's system clock moves only when advanced, so the gaps are exactly 60 s: the
        // tap lands 60000 ms after Screen On, and Screen Off 120000 ms after it.
        analytics.postTrackWatchFaceEvent(WatchAnalytics.WATCH_EVENT_SCREEN_ON, 0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        analytics.postTrackWatchFaceEvent(WatchAnalytics.WATCH_EVENT_TAPPED, 2);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        analytics.postTrackWatchFaceEvent(WatchAnalytics.WATCH_EVENT_SCREEN_OFF, 3);
        // When processed, pending events take nem and nve from this WatchFaceInfo: 125 minutes to
        // the next event and 3 visible events.
        analytics.processPendingEvents(new WatchFaceInfo() {
            public int getNumVisibleEvents() { return 3; }
            public int getMinutesToNextEvent() { return 125; }
        });

        JSONArray events = new JSONObject(analytics.getEvents(new JSONObject())).getJSONArray("watch_events");
        assertEquals(0, events.getJSONObject(0).getLong("td_lso"));
        JSONObject tapped = events.getJSONObject(1);
        assertEquals("Tapped", tapped.getString("et"));
        assertEquals(2, tapped.getInt("f"));
        assertEquals(60000, tapped.getLong("td_lso"));
        assertEquals(125, tapped.getInt("nem"));
        assertEquals(3, tapped.getInt("nve"));
        // Weekday, hour and minute depend on the real date, so only their form or presence is
        // checked.
        assertTrue(tapped.getString("t_wd").matches("(Mon|Tues|Wednes|Thurs|Fri|Satur|Sun)day"));
        assertTrue(tapped.has("t_h") && tapped.has("t_m") && tapped.has("id"));
        assertEquals(120000, events.getJSONObject(2).getLong("td_lso"));
    }

    @Test
    public void feederDropsRepeatedIdsRoundsAndKeepsTheLastWholeSession() {
        // Gives AnalyticsHandler the application context before the feeder is used.
        new AnalyticsHandler().setContext(RuntimeEnvironment.getApplication());
        WatchAnalyticsFeeder feeder = new WatchAnalyticsFeeder();
        String batch = "{\"watch_events\":[{\"et\":\"Tapped\",\"f\":2,\"t_h\":23,\"t_m\":45,\"t_wd\":\"Monday\","
                + "\"td_lso\":150000,\"nem\":125,\"nve\":3,\"id\":7}],"
                + "\"session\":{\"Version\":\"1.2\",\"Device\":\"W\",\"RoundFace\":true,\"Weather\":{\"visible\":4}}}";
        // Both parses report one event, yet only one Tapped line is logged at flush, since both
        // carry id 7. The second session, lacking Version, leaves version 1.2 in place.
        assertEquals(1, feeder.parseWatchEvents(batch));
        assertEquals(1, feeder.parseWatchEvents(batch.replace("\"Version\":\"1.2\",", "")));
        assertEquals("1.2", feeder.getSession().version);

        FlurryAgent.EVENTS.clear();
        // Minute 45 logs as 40, and 125 minutes to the next event as 120 and as 2 hours. td_lso
        // 150000 ms logs as 2 minutes, and a summary line with the flushed count follows.
        feeder.flushEvents(null);
        List<String> logged = new ArrayList<>(FlurryAgent.EVENTS);
        assertEquals(2, logged.size());
        for (String value : new String[] {"Minutes of Hour (Rounded)=40", "Next Event Minutes (Rounded)=120",
                "Next Event Hours=2", "Time Last Screen On (mins)=2"}) {
            assertTrue(logged.get(0).startsWith("Watch: Tapped") && logged.get(0).contains(value));
        }
        assertTrue(logged.get(1).contains("Flushed Events Count=1"));
    }
}
