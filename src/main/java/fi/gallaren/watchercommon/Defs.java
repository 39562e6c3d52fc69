/*
 * Holds constants shared across the watch face: weather timing and distance limits, clock and view
 * codes, drawing colours and sizes, survey strings, settings, web addresses and temperature units.
 * It also provides a single helper that checks the Android version.
 */
package fi.gallaren.watchercommon;

import android.os.Build;

public class Defs
{
    public static class Weather
    {
        // How long we may stay travelling without resetting our current position..
        public static final int MIN_TIME_NOT_TRAVELLING = 15 * 60 * 1000; // 15 minutes

        public static final int REQUEST_COOL_DOWN = 60 * 1000 * 2; // 2 minutes
        public static final int MIN_DISTANCE = 5000; // meters.
        public static final int MIN_UPDATE_TIME_AFTER_ENABLED_LOCATION = 30 * 60 * 1000; // 30 minutes
        /**
         * 12 hours is 43 200 000 ms, which still fits in an int.
         */
        public static final int UPDATE_INTERVAL = 12 * 60 * 60 * 1000; // 12 hours.

        public static final long MAX_USED_TIME_TO_KEEP_ALIVE = 2 * 3600 * 1000; // 2 hours.

        public static final long LOCATION_VISIBLE_TIME = 1000;
    }

    public static final boolean isLollipopOrNewer()
    {
        // True on API level 21 or higher; TimeTextBuilder uses it to decide whether spans can be
        // appended together with text.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static class Clock
    {
        /**
         * These codes are compared with the "ClockType" setting, and only CLOCK_12H switches the
         * event text to 12-hour times.
         */
        public static final int CLOCK_24H = 1;
        public static final int CLOCK_12H = 2;

        public static final int DEFAULT = CLOCK_24H;
    }

    public static class Graphics
    {
        /**
         * ARGB colours used for the event ring, the next-event highlight and the countdown arcs;
         * they are package-private.
         */
        static final int NextEventBaseColor = 0xffffffff; // White
        static final int MinutesColor = 0xff1689af;
        static final int HoursColor = 0xffd5a630;
        static final int EventBgColor = 0xff434358;
        /**
         * In low-bit ambient mode the ring uses this flat colour instead of a gradient, currently
         * the same value.
         */
        static final int EventBgColorLowBit = EventBgColor;

        static final int EventBaseColor = 0xff818290;

        /**
         * The minutes countdown width is (60 - minutes) divided by this value, giving at most 10.
         */
        static final float MinuteIndicatorWidthDiv = 6.0f;
        /**
         * HourWidth is both the maximum thickness of the hours countdown arc and part of its ring
         * radius.
         */
        static final float HourWidth = 10.0f;
        static final float HourCap = 1.0f;
    }

    public static class Views
    {
        public static final int DEFAULT = 0;
        public static final int DIGITAL = 1;
        public static final int DIGITAL_MORE_INFO = 2;
        public static final int WEATHER = 3;

        /**
         * This array sets the order in which views are cycled; DIGITAL is not included.
         */
        public static final int VIEW_CARUSEL [] = {DEFAULT, DIGITAL_MORE_INFO, WEATHER};
    }

    public static class Analytics
    {
        public static final String APP_KEY = "YOUR_ANALYTICS_APP_KEY";
    }

    public static class Notification
    {
        public static final int SCREEN_ON_COUNT_FOR_SURVEY = 4000;
        /**
         * Integer arithmetic gives 4000·11/8 = 5500.
         */
        public static final int SCREEN_ON_COUNT_FOR_SURVEY_2 = SCREEN_ON_COUNT_FOR_SURVEY*11/8;

        public final static String LOCAL_PATH = "watcher_survey";
        public final static String FILE = "watcher_survey_android_wear.php";

        public final static String SURVEY_TITLE_1 = "Watcher User Survey";
        public final static String SURVEY_1 = "As a valued user of Watcher, you have been selected to participate in our short user survey.";

        public final static String SURVEY_TITLE_2 = "Reminder in case you missed Watcher User Survey";
        public final static String SURVEY_2 = "As a valued user of Watcher, you have been selected to participate in our short user survey.";
    }

    public static class Settings
    {
        public static String PREFS_NAME = "TestProdWatcherPrefs";
    }

    /**
     * Web addresses the code fetches. Not final, so they can be pointed elsewhere at runtime.
     */
    public static class Urls
    {
        public static String FORECAST = "https://api.forecast.io/forecast/YOUR_FORECAST_API_KEY/";
        public static String IP_LOCATION = "http://ip-api.com/json";
        public static String SURVEY_ENABLED = "http://survey.example/watcher_survey/wear_survey_enabled.php";
        public static String WEATHER_STATISTICS = "http://stats.example/w/weather_request.php";
    }

    /**
     * Integer codes for the temperature unit choices.
     */
    public static final int TEMP_CELCIUS = 0;
    public static final int TEMP_FAHRENHEIT = 1;
    public static final int TEMP_KELVIN = 2;
}
