/*
 * Holds one calendar event (title, start, end and all-day flag), built from JSON or directly, and
 * converts its times into angles for a 12-hour watch face. Start and end are read through an
 * adjustment for all-day events, and that adjustment also sets the sort order. The angle methods,
 * however, use the stored values unchanged.
 */
package fi.gallaren.watchercommon;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEvent implements Comparable<CalendarEvent> {
  // Event start time in UTC. Time is converted from local time 
  // (that is received from calendar).
  private long mStartTimeUTC;
  // ms. Event end time in UTC.
  private long mEndTimeUTC;
  // Event title string.
  private String mTitle;
  
  private String mLocation;
  private String mDescription;
  
  private boolean mAllDay;
  /**
   * Set only by the JSON constructor, when the event lasts longer than one day.
   */
  private boolean mLongEvent;
  
  public CalendarEvent() {
  }

  public CalendarEvent(String aTitle, long aStartTimeUTC, long aEndTimeUTC, boolean aAllDay) {
    this.mTitle = aTitle;
    this.mStartTimeUTC = aStartTimeUTC;
    this.mEndTimeUTC = aEndTimeUTC;
    this.mAllDay = aAllDay;
    this.mLongEvent = false;
  }
  
  public CalendarEvent(JSONObject aEvent) {
    // A key that is missing keeps its default of null, 0 or false. If a value fails to parse, the
    // fields read before it stay set.
    try {
        if (aEvent.has("title"))
            mTitle = aEvent.getString("title");
        if (aEvent.has("dtStart"))
            mStartTimeUTC = aEvent.getLong("dtStart");
        if (aEvent.has("dtEnd"))
            mEndTimeUTC = aEvent.getLong("dtEnd");

        if (aEvent.has("all_day"))
            mAllDay = aEvent.getString("all_day").equals("1");
    } catch (JSONException e) {
        Log.e("EVENTS", "Failed to parse JSON calendar event: " + e.getMessage());
    }
    // Measured on the stored times. For example, if dtStart is 0 and dtEnd is 90000000, the
    // 90000000 ms span is longer than 86400000, so the event counts as long.
    if (mEndTimeUTC - mStartTimeUTC > 24*3600*1000l) { // One day in milliseconds
        mLongEvent = true;
    }   
  }
  
  private long getAllDayTime(long aTime){
      if(isAllDay()){
          TimeZone timeZone = TimeZone.getDefault();
          Date now = new Date();
          // The offset that applies at the present moment, not on the event's date. With +2 h,
          // 7200000 ms is subtracted from the stored time.
          long currentTimeZoneOffset = timeZone.getOffset(now.getTime());
          return aTime - currentTimeZoneOffset;          
      } else{
          return aTime;
      }
  }

  public long getStartTimeUTC() {
      return getAllDayTime(mStartTimeUTC);
  }

  public void setStartTimeUTC(long aStartTimeUTC) {
    this.mStartTimeUTC = aStartTimeUTC;
  }

  public long getEndTimeUTC() {
      return getAllDayTime(mEndTimeUTC);
  }

  public void setEndTimeUTC(long aEndTimeUTC) {
    this.mEndTimeUTC = aEndTimeUTC;
  }

  public String getTitle() {
    return mTitle;
  }

  public void setTitle(String aTitle) {
    this.mTitle = aTitle;
  }
  
  public String getLocation(){
    return mLocation;
  }
  public void setLocation(String aLocation){
    this.mLocation = aLocation;
  }

  public String getDescription(){
    return this.mDescription;
  }
  
  public void setDescription(String aDescription){
    this.mDescription = aDescription;
  }
  
  public void setLength(long aUtcTime){
    // Sets the end relative to the current start, so it should be called after the start is set.
    this.mEndTimeUTC = this.mStartTimeUTC + aUtcTime;
  }
  
  public void postpone(long aTimeMs){
    // Only the start is shifted; mEndTimeUTC keeps its value.
    this.mStartTimeUTC += aTimeMs;
  }
  
  // Calculate angle by given time.
  // time should be in milliseconds.
  // degrees 360 correspond to 12 hours (Clock watch face specification)
  public  float timeToAngle(long time) {
    // 30 degrees per hour. For example, 10800000 ms is 3.0 hours, which gives 90 degrees. A
    // negative time gives a negative angle.
    float hours = time / 3600000f;
    float angle = hours * 30;
    return angle;
  }
  
  public float getStartTimeAngle(long aWatchFaceStartTimeUTC){
    long timeToEvent = this.mStartTimeUTC - aWatchFaceStartTimeUTC;
    float angle = timeToAngle(timeToEvent);
    return angle;
  }
  
  public float getEndTimeAngle(long aWatchFaceStartTimeUTC){
    long timeToEvent = this.mEndTimeUTC - aWatchFaceStartTimeUTC;
    float angle = timeToAngle(timeToEvent);
    return angle;
  }
  
  public float getSweepAngle(){
    long duration = mEndTimeUTC - mStartTimeUTC;
    return timeToAngle(duration);
  }
  
  public boolean isLong(){
    return mAllDay || mLongEvent;
  }

  public boolean isAllDay() {
    return mAllDay;
  }

  public void setAllDay(boolean aAllDay) {
    this.mAllDay = aAllDay;
  }
  
  // Orders events by start time
  @Override
  public int compareTo(CalendarEvent aThat){
	  return Long.compare(this.getStartTimeUTC(), aThat.getStartTimeUTC());
  }
  
  public String getRelativeTimeSpanString(Context context) {
    // Relative text for the adjusted start, with a preposition included by the third argument.
    return DateUtils.getRelativeTimeSpanString(context, getStartTimeUTC(), true).toString();
  }
}
