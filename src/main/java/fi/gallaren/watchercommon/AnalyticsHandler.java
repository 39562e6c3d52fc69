/*
 * Sends app usage and wearable-reported counts to Flurry analytics and, after enough screen-on
 * events, shows survey notifications. setContext must run first: it stores the single shared
 * instance that the static logEvent and logError methods need, and until then they do nothing.
 * Each logged event is wrapped in startSession and endSession, and these counters group many
 * events into one Flurry session. The session ends when ten minutes pass with no new event, or at
 * once after more than 40 events, and the screen-on total is saved to settings only at that point.
 */
package fi.gallaren.watchercommon;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Watcher analytics
 */
public class AnalyticsHandler {

  /**
   * Set from the first wearable batch that carries a "display" value, and kept for the life of the
   * process.
   */
  static String mDisplayStr = null;
  private Context mContext;
  static AnalyticsHandler mInstance = null;

  Timer mTimer;
  Settings mSettings = null;

  // Times flurry.startSession is called
  int mStartCounter = 0;
  // Times flurry.endSession is called
  int mEndCounter = 0;

  /**
   * Running total of screen-on counts, loaded in setContext and written back whenever a session
   * ends.
   */
  static int mScreenOnCounter = 0;

  public static String getDisplayString() {
    return mDisplayStr;
  }

  AnalyticsHandler getInstance() {
    return mInstance;
  }

  // Get application Context and start Flurry measuring
  public void setContext(Context aContext) {
    // Replaces the static instance, so the most recent caller's context is the one used by every
    // static logging call.
    mContext = aContext;
    mSettings = new Settings(aContext);
    mInstance = this;

    FlurryAgent.init(mContext, "YOUR_FLURRY_API_KEY");
    mScreenOnCounter = mSettings.getInt(Settings.SCREEN_ON_TAG, 0);
  }

  // Send Flurry data after ten minutes of inactivity
  // if it is not cancelled before
  private class EndSession extends TimerTask {
    @Override
    public void run() {
      // Takes the same lock as the synchronized startSession and endSession, because the timer
      // runs this task on its own thread.
      synchronized (AnalyticsHandler.this) {
        FlurryAgent.onEndSession(mContext);
        mSettings.setInt(Settings.SCREEN_ON_TAG, mScreenOnCounter);
        // Reset values for counters
        mStartCounter = 0;
        mEndCounter = 0;
      }
    }
  }

  public synchronized void startSession() {
    // Only the first start of a batch opens a Flurry session; later calls just count.
    if (mStartCounter == 0) {
      try {
        FlurryAgent.onStartSession(mContext);
      } catch (Exception e) {
      }
    }
    mStartCounter++;
  }

  public static void logEvent(String aEvent) {
    if (mInstance != null) {
      try {
        mInstance.startSession();
        FlurryAgent.logEvent(aEvent);
        mInstance.endSession();
      } catch (Exception e) {
      }
    }
  }

  public static void logEvent(String aEvent, String... aParameters) {
    if (mInstance != null) {
      try {
        mInstance.startSession();
        Map<String, String> parameters = new HashMap<String, String>();
        // Values are keyed by position, so ("a", "b") becomes {Param0=a, Param1=b}.
        for (int i = 0; i < aParameters.length; i++) {
          parameters.put("Param" + i, aParameters[i]);
        }
        FlurryAgent.logEvent(aEvent, parameters);
        mInstance.endSession();
      } catch (Exception e) {
      }
    }
  }

  public static void logEvent(String aEvent, Map<String, String> aParameters) {
    if (mInstance != null) {
      try {
        mInstance.startSession();
        FlurryAgent.logEvent(aEvent, aParameters);
        mInstance.endSession();
      } catch (Exception e) {
      }
    }
  }

  public static void logError(String aError) {
    if (mInstance != null) {
      mInstance.startSession();
      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("Type", aError);
      FlurryAgent.logEvent("Error", parameters);
      mInstance.endSession();
    }
  }

  public void cancelTimer() {
    try {
      if (mTimer != null) {
        mTimer.cancel();
        mTimer.purge();
      }
      mTimer = null;
    } catch (Exception e) {
    }
  }

  public synchronized void endSession() {
    // Each call pushes the pending end of the session back by another ten minutes, unless more
    // than 40 ends have been counted, in which case the session is closed right away on the
    // calling thread.
    mEndCounter++;
    try {
      if (mEndCounter > 40) {
        cancelTimer();
        // Runs the task directly, so this is safe under the lock already held here: Java locks are
        // re-entrant.
        new EndSession().run();
      } else {
        cancelTimer();
        // A fresh Timer is needed because cancelTimer has already cancelled the old one, and a
        // cancelled Timer cannot schedule again.
        mTimer = new Timer();
        mTimer.schedule(new EndSession(), 600000L);
      }
    } catch (Exception e) {
    }
  }

  public void parseWearableEvents(byte[] aEvents) {
    try {
      // {"screenOn" : "1", "view": "2", "battery":"70"
      JSONObject events = new JSONObject(new String(aEvents));
      int screenOn = events.getInt("screenOn");
      int view = events.getInt("view");
      int battery = events.getInt("battery");
      // Integer division rounds down to tens, for example 73 / 10 = 7, then 7 * 10 = 70.
      battery = battery / 10;  // Group battery level items
      battery = battery * 10;

      mScreenOnCounter += screenOn;
      if (mDisplayStr == null) {
        // Stays null while batches carry no "display", and a later batch may still set it.
        mDisplayStr = events.optString("display", null);
        if (mDisplayStr != null) {
          logEvent(mDisplayStr);
        }
      }
      // Logs one "Screen on" event for each screen-on in the batch, so a count of 3 gives three
      // events.
      for (int i = 0; i < screenOn; i++) {
        logEvent("Screen on");
      }
      
      Map<String, String> parameters = new HashMap<String, String>();
      // The summary "State" event is sent only when the batch has at least one screen-on.
      if (screenOn > 0) {
        parameters.put("Glances", String.valueOf(screenOn));
        parameters.put("View", String.valueOf(view));
        parameters.put("Battery", String.valueOf(battery));
        if (mInstance != null) {
          mInstance.startSession();
          FlurryAgent.logEvent("State", parameters);
          mInstance.endSession();
        }
      }
      
      // Show notifications after n screen on events
      if (mScreenOnCounter > Defs.Notification.SCREEN_ON_COUNT_FOR_SURVEY && !mSettings.getBoolean(Settings.SURVEY_1_TAG, false)) {
        Notificator.getInstance().notifyQuestionaire(Defs.Notification.SURVEY_TITLE_1,
            Defs.Notification.SURVEY_1);
        mSettings.setBoolean(Settings.SURVEY_1_TAG, true);
        logEvent("Survey");
      }
      if (mScreenOnCounter > Defs.Notification.SCREEN_ON_COUNT_FOR_SURVEY_2 && !mSettings.getBoolean(Settings.SURVEY_2_TAG, false)) {
        Notificator.getInstance().notifyQuestionaire(Defs.Notification.SURVEY_TITLE_2,
            Defs.Notification.SURVEY_2);
        mSettings.setBoolean(Settings.SURVEY_2_TAG, true);
        logEvent("Survey reminder");
      }      
    } catch (Exception e) {
      Log.e("ANALYTICS", "" + e.getMessage());
      e.printStackTrace();
    }
  }
}
