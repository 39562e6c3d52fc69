/*
 * Replaces the events in the given data object with four fixed events placed relative to local
 * midnight today. These are an all-day event, then events from 02:00 to 04:00, 07:00 to 08:30 and
 * 10:00 to 11:00.
 */
package fi.gallaren.watchercommon;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class CalendarEventGenerator {
  
  static void createScreenshotEvents(CalendarEventsData ces){
    // start of today
    DateTime nowDate = new LocalDate().toDateTimeAtStartOfDay();
    // define calendar events: all day, then start of day + 2, 7 and 10 hours
    ces.getEvents().clear();
    long hour = 3600000l;
    long st = nowDate.getMillis();
    long et = st + 24 * hour;
    {
      CalendarEvent ce = new CalendarEvent(
          "eventAllDay", 
          st,
          et,
          true);
      ces.getEvents().add(ce);
    }
      

    st = nowDate.getMillis() + 2 * hour;
    et = st + 2*hour;
    {
      CalendarEvent ce = new CalendarEvent(
          "event0", 
          st,
          et,
          false);
      ces.getEvents().add(ce);
    }
    
    st = nowDate.getMillis() + 7 * hour;
    // hour / 2 is 1800000 ms, so this event lasts 90 minutes.
    et = st + 1 * hour + hour/2;
    {
      CalendarEvent ce = new CalendarEvent(
          "event1", 
          st,
          et,
          false);
      ces.getEvents().add(ce);
    }

    st = nowDate.getMillis() + 10 * hour;
    et = st + 1 * hour;
    {
      CalendarEvent ce = new CalendarEvent(
          "event2", 
          st,
          et,
          false);
      ces.getEvents().add(ce);
    }

    
  }
  
  

}
