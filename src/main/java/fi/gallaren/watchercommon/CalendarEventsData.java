/*
 * Keeps the current list of calendar events, filled from a JSON object whose "events" array is
 * parsed into CalendarEvent items and sorted by start. It can also find the next event that has
 * not yet begun.
 */
package fi.gallaren.watchercommon;

import java.util.Collections;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventsData {
	
  public Vector<CalendarEvent> getEvents() {
    // Returns the list itself, not a copy, so callers change this object's events directly.
    return mEvents;
  }
  private Vector<CalendarEvent> mEvents = new Vector<CalendarEvent>();
  
  public CalendarEvent getNextEvent(long aTime ){
    // An event is chosen only if it starts at or after aTime and sooner than aTime ms after it.
    // For example, with aTime 1000 and starts at 1500 and 1200, the diffs are 500 and 200, so the
    // event at 1200 is returned. On a tie the earlier list entry is kept, and if no event matches
    // the result is null.
    long minTime = aTime;
    CalendarEvent retEvent = null;
    for(int i = 0; i<mEvents.size(); i++){
      CalendarEvent ce = mEvents.elementAt(i);
      long eventStartTime = ce.getStartTimeUTC();
      long eventEndTime = ce.getEndTimeUTC();
      long diff = eventStartTime - aTime;
      if(eventEndTime >= aTime){
        if(eventStartTime >= aTime){
          if(diff < minTime){
            minTime = diff;
            retEvent = ce;
          }
        }
      }
    }
    return retEvent;
  }
  
  public void setEventsJson(JSONObject aJson){
    Log.d("EVENTS", "Got " + aJson);
    try {
        // If "events" is missing, this throws before the clear, so the previous list is kept. If a
        // later element fails, the list is left partly filled and unsorted.
        JSONArray events = aJson.getJSONArray("events");
	JSONObject event;
	CalendarEvent ce;
	mEvents.clear();
        for (int i = 0; i < events.length(); i++) {
 	  event = events.getJSONObject(i);
	  ce = new CalendarEvent(event);
  	  mEvents.add(ce);
        }
        // Sorting uses CalendarEvent.compareTo, which orders by the all-day-adjusted start.
        Collections.sort(mEvents);
    } catch (JSONException e) {
        Log.e("EVENTS", "Failed to parse calendar events: " + e.getMessage());
    }

  }
  
  public void setEventsJson(String aJsonStr){
    try{
      Log.d("EVENTS", "events json: " + aJsonStr);
      // If the text is not valid JSON, the exception is caught below and the current events stay
      // as they were.
      JSONObject obj = new JSONObject(aJsonStr);
      if(obj == null){
	Log.d("EVENTS", "fail");
      }
      setEventsJson(obj);
    }catch(JSONException e){
      e.printStackTrace();
    }
  }
}
