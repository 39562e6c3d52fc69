/*
 * Checks how CalendarEventsData orders parsed events and picks the next one, how CalendarEvent
 * shifts all-day events by the default time zone and which events count as long, and that input
 * without an events list leaves the stored events alone.
 */
package fi.gallaren.watchercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventsDataTest {
    static final long HOUR = 3600000;
    final CalendarEventsData data = new CalendarEventsData();

    /**
     * Builds one event object as the calendar JSON carries it, with all_day as the string "1" or
     * "0".
     */
    static String event(String title, long start, long end, boolean allDay) {
        return "{\"title\":\"" + title + "\",\"dtStart\":" + start + ",\"dtEnd\":" + end
                + ",\"all_day\":\"" + (allDay ? 1 : 0) + "\"}";
    }

    @Test
    public void eventsAreSortedAndTheNextOneHasNotStartedOrEnded() {
        long now = 100 * HOUR;
        // Given out of order; getEvents returns them by start time, so "ended" at three hours back
        // comes first and "later" last.
        data.setEventsJson("{\"events\":[" + event("later", now + 5 * HOUR, now + 6 * HOUR, false) + ","
                + event("ended", now - 3 * HOUR, now - 2 * HOUR, false) + ","
                + event("running", now - HOUR, now + HOUR, false) + ","
                + event("next", now + 2 * HOUR, now + 3 * HOUR, false) + "]}");

        assertEquals("ended", data.getEvents().get(0).getTitle());
        assertEquals("later", data.getEvents().get(3).getTitle());
        // "running" began an hour ago, so the next event is the first one not yet started.
        assertEquals("next", data.getNextEvent(now).getTitle());
        assertNull(data.getNextEvent(now + 7 * HOUR));
    }

    @Test
    public void allDayEventsShiftByTheZoneOffsetAndCountAsLong() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Under GMT+02:00 an all-day start of 240 hours comes back as 238, moved back by the
        // two-hour offset; finally restores the old zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            CalendarEvent allDay = new CalendarEvent(new JSONObject(event("holiday", 240 * HOUR, 264 * HOUR, true)));
            assertEquals(238 * HOUR, allDay.getStartTimeUTC());
            assertTrue(allDay.isLong());
        } finally {
            TimeZone.setDefault(zone);
        }
        // Exactly 24 hours is not long and one millisecond more is, while the 24-hour all-day
        // event above counts as long.
        assertFalse(new CalendarEvent(new JSONObject(event("day", 0, 24 * HOUR, false))).isLong());
        assertTrue(new CalendarEvent(new JSONObject(event("trip", 0, 24 * HOUR + 1, false))).isLong());
    }

    @Test
    public void aListWithoutEventsKeepsTheOldEvents() {
        data.setEventsJson("{\"events\":[" + event("kept", 0, HOUR, false) + "]}");
        data.setEventsJson("{\"items\":[]}");
        data.setEventsJson("");

        assertEquals("kept", data.getEvents().get(0).getTitle());
    }
}
