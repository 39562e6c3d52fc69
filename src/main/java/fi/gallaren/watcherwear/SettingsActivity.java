/*
 * Runs a settings screen with three watch-face previews and radio groups for clock type,
 * temperature unit, face and next-event window, plus menu actions for about, refresh and a debug
 * weather snapshot. onCreate starts WatcherService, registers for preference changes and console
 * lines, and routes radio-group changes to a SettingsActivityListener; onDestroy removes those
 * registrations. Any preference change redraws the previews through updateAppData. Console text is
 * passed through a main-looper Handler before it is shown.
 */
package fi.gallaren.watcherwear;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import fi.gallaren.watchercommon.AnalyticsHandler;
import fi.gallaren.watchercommon.Console;
import fi.gallaren.watchercommon.Defs;
import fi.gallaren.watchercommon.FileUtils;
import fi.gallaren.watchercommon.Log;
import fi.gallaren.watchercommon.Notificator;
import fi.gallaren.watchercommon.Settings;
import fi.gallaren.watchercommon.WatchFaceView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingsActivity extends ActionBarActivity implements
        Console.ConsoleListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener
{
    private static final String TAG = "Settings";

    private Handler mHandler = new Handler();

    Notificator mDebugNotificator;

    Settings mSettings;

    Billing mBilling;

    /**
     * Receives checked changes from all four radio groups and performs the scrolling requested by
     * scrollToFace.
     */
    SettingsActivityListener mSettingsActivityListener;

    /**
     * onClick compares clicked views against these preview fields to pick which radio button to
     * check.
     */
    WatchFaceView mWatchFaceViewDefault;

    WatchFaceView mWatchFaceViewDigital;
    WatchFaceView mWatchFaceViewWeather;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);


        mSettings = new Settings(this);

        // Listen to Settings changes
        mSettings.getPreferences().registerOnSharedPreferenceChangeListener(this);

        mDebugNotificator = new Notificator(this);

        // Console Listener
        Console.addListener(this);

        // Start watcher service
        Intent listenerIntent = new Intent(this, WatcherService.class);
        // Starts or wakes WatcherService each time the activity is created.
        startService(listenerIntent);

        mSettingsActivityListener = new SettingsActivityListener(this);

        RadioGroup clockTypeRadioGroup = (RadioGroup) findViewById(R.id.toggleClockType);
        RadioGroup tempUnitRadioGroup = (RadioGroup) findViewById(R.id.toggleTemperatureUnit);
        RadioGroup watchViewModeRadioGroup = (RadioGroup) findViewById(R.id.toggleWatchView);
        RadioGroup nextEventRadioGroup = (RadioGroup) findViewById(R.id.toggleNextEventRadioGroup);

        // Each group is optional in the layout; a missing group is skipped rather than wired.
        if (clockTypeRadioGroup != null) clockTypeRadioGroup.setOnCheckedChangeListener(mSettingsActivityListener);
        if (tempUnitRadioGroup != null) tempUnitRadioGroup.setOnCheckedChangeListener(mSettingsActivityListener);
        if(watchViewModeRadioGroup != null) watchViewModeRadioGroup.setOnCheckedChangeListener(mSettingsActivityListener);
        if(nextEventRadioGroup != null) nextEventRadioGroup.setOnCheckedChangeListener(mSettingsActivityListener);

        // Watch view
        mWatchFaceViewDefault = (WatchFaceView) findViewById(R.id.watchFace);
        mWatchFaceViewDigital = (WatchFaceView) findViewById(R.id.watchFaceDigital);
        mWatchFaceViewWeather = (WatchFaceView) findViewById(R.id.watchFaceWeather);

        // Show selected style in preview
        mWatchFaceViewDigital.setCurrentView(Defs.Views.DIGITAL_MORE_INFO);
        mWatchFaceViewWeather.setCurrentView(Defs.Views.WEATHER);

        // Clicking a preview checks its matching radio button in onClick, so preview taps and
        // radio taps reach the same listener.
        mWatchFaceViewDefault.setOnClickListener(this);
        mWatchFaceViewDigital.setOnClickListener(this);
        mWatchFaceViewWeather.setOnClickListener(this);

        // Initialize WebView
        WebView descriptionWebView = (WebView) findViewById(R.id.faceDescriptionwebView);
        descriptionWebView.setBackgroundColor(0); // transparent
        descriptionWebView.setWebViewClient(new WatcherWebViewClient(this));

        // Show blue status bar on Lollipop devices
        if (Defs.isLollipopOrNewer()) {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.watcher_blue));
        }

        // The debug flag is cleared on every creation, so the console and the debug weather menu
        // entry stay hidden until something sets the flag again.
        mSettings.setBoolean("enable_debug", false);

        // make scroll hidden
        View consoleScrollView = findViewById(R.id.consoleScrollView);
        if (consoleScrollView!=null)
        {
            consoleScrollView.setVisibility(ScrollView.INVISIBLE);
        }

        Log.d(TAG, "onCreate " + this);
    }


    /**
     * Shows the console scroll view and turns on output from the common Log class.
     */
    public void enableDebug()
    {
        // make scroll view visible
        View consoleScrollView = findViewById(R.id.consoleScrollView);
        if (consoleScrollView!=null)
        {
            consoleScrollView.setVisibility(ScrollView.VISIBLE);
        }

        Log.setEnabled(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus resets the face selection to basic, refreshes the previews and, if debug
        // is enabled, reveals the console; losing focus only logs an analytics event.
        if(hasFocus) {
            setToCurrentFace();
            updateAppData();

            AnalyticsHandler.logEvent("Settings Open");

            if (mSettings.getBoolean("enable_debug", false))
            {
                enableDebug();
            }

        }
        else
        {
            AnalyticsHandler.logEvent("Settings Closed");
        }
    }

    /**
     * Index 0 is the weather face, 1 the basic face and 2 the digital face, which differs from the
     * field order; any other index throws ArrayIndexOutOfBoundsException.
     */
    public void scrollToFace(int index)
    {
        WatchFaceView[] views =
                {
                (WatchFaceView) findViewById(R.id.watchFaceWeather),
                (WatchFaceView) findViewById(R.id.watchFace),
                (WatchFaceView) findViewById(R.id.watchFaceDigital)
                };
        mSettingsActivityListener.scrollToFace(views[index]);
    }

    @Override
    public void onClick(View v) {

        RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.toggleWatchView);
        RadioButton radioButton;

        // Without the face radio group in the layout, preview clicks do nothing. Checking a button
        // fires the group's OnCheckedChangeListener, so SettingsActivityListener handles the new
        // selection.
        if(radioGroup != null) {
            if(v == mWatchFaceViewDefault) {
                radioButton = (RadioButton) this.findViewById(R.id.toggleWatchBasic);
                radioButton.setChecked(true);
            }
            else if(v == mWatchFaceViewDigital) {
                radioButton = (RadioButton) this.findViewById(R.id.toggleWatchDigital);
                radioButton.setChecked(true);
            }
            else if (v == mWatchFaceViewWeather)
            {
                radioButton = (RadioButton) this.findViewById(R.id.toggleWatchWeather);
                radioButton.setChecked(true);
            }
        }
    }

    /**
     * Selects the basic face whatever was chosen before; onWindowFocusChanged calls this each time
     * focus is regained.
     */
    protected void setToCurrentFace() {
        RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.toggleWatchView);

        if (radioGroup != null) {
            radioGroup.check(R.id.toggleWatchBasic);
        }

    }

    protected void updateCurrentValues() {
        // Clock type
        RadioGroup clockType = (RadioGroup) this.findViewById(R.id.toggleClockType);

        if(clockType != null) {
            // When no clock type is stored, the default follows the system's 24-hour setting.
            int defaultClockType = (android.text.format.DateFormat.is24HourFormat(this)) ? Defs.Clock.CLOCK_24H : Defs.Clock.CLOCK_12H;
            int type = mSettings.getInt("ClockType", defaultClockType);
            Log.d(TAG, "clock type: " + type);
            int cid = 0;
            switch(type)
            {

                case Defs.Clock.CLOCK_24H: cid = R.id.toggle24h; break;
                case Defs.Clock.CLOCK_12H: cid = R.id.toggle12h; break;
            }
            clockType.check(cid);
        }

        RadioGroup tempUnit = (RadioGroup) this.findViewById(R.id.toggleTemperatureUnit);

        if (tempUnit != null)
        {
            int type = mSettings.getInt("TempUnit", Defs.TEMP_CELCIUS);
            Log.d(TAG, "temp unit:" + type);
            int id = 0;
            switch(type)
            {
                case Defs.TEMP_CELCIUS: id = R.id.toggleTempUnitC; break;
                case Defs.TEMP_FAHRENHEIT: id = R.id.toggleTempUnitF; break;
                case Defs.TEMP_KELVIN: id = R.id.toggleTempUnitK; break;
            }
            tempUnit.check(id);
        }

        RadioGroup nextEventTimeDeltaOption = (RadioGroup) this.findViewById(R.id.toggleNextEventRadioGroup);
        if (nextEventTimeDeltaOption != null)
        {
            int maxDeltaTime = mSettings.getInt("NextEventMaxTimeDeltaHours", 12);
            int deltaId = 0;

            // Only exactly 12 maps to the 12-hour button; any other stored value, for example 24,
            // shows the Always option.
            if (maxDeltaTime == 12)
                deltaId = R.id.toggleNextEvent12h;
            else
                deltaId = R.id.toggleNextEventAlways;

            nextEventTimeDeltaOption.check(deltaId);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // These removals pair with the registrations in onCreate, so neither the static Console
        // listener list nor the preferences keep referring to a destroyed activity.
        Console.removeListener(this);
        mSettings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // Cleanup billing
        if (mBilling!=null)
            mBilling.unbind(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);

        getSupportActionBar().setLogo(R.drawable.logo);
        getSupportActionBar().setTitle("");

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Hide debug weathe menu entry if debug not enabled
        MenuItem debugWeatherItem  = menu.findItem(R.id.action_load_debug_weather);

        // The debug weather entry is visible and enabled only while enable_debug is true.
        if (mSettings.getBoolean("enable_debug", false))
        {
            debugWeatherItem.setEnabled(true);
            debugWeatherItem.setVisible(true);
        }
        else
        {
            debugWeatherItem.setEnabled(false);
            debugWeatherItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        boolean bHandled = true;

        if(id == R.id.action_about) {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from this activity.
            Intent intent = new Intent(getBaseContext(), AboutActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(intent);
        }
        else if(id == R.id.action_load_debug_weather)
        {
            // A snapshot file read through FileUtils takes precedence; the bundled asset of the
            // same name is read only when that file's text is null or empty.
            String weather_json = FileUtils.readTextFromFile(this, "weather_snapshot.json");
            if ((weather_json == null) || weather_json.isEmpty())
            {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("weather_snapshot.json"))))
                {
                    // do reading, usually loop until end of file reading
                    weather_json = "";
                    String line;
                    // readLine drops the line breaks, so the asset's lines are joined into one
                    // string with no separator.
                    while ((line = reader.readLine()) != null)
                    {
                        //process line
                        weather_json += line;
                    }
                } catch (IOException e)
                {
                    //log the exception
                    e.printStackTrace();
                }
            }
            // The value is stored even when both sources failed, in which case null or an empty
            // string is saved.
            mSettings.setString("weather_json",weather_json);

            Log.d("JSON","" + weather_json);

        }
        else if (id == R.id.action_refresh)
        {
            // Zeroing forced_time, sending WeatherUpdater its "clear" action and asking
            // WatcherService to re-read the calendar together refresh both weather and calendar
            // data.
            mSettings.setLong("forced_time", 0);

            Intent intent = new Intent(this, WeatherUpdater.class);
            intent.setAction("clear");
            startService(intent);

            Intent i = new Intent(this, WatcherService.class);
            i.setAction("ReadCalendar");
            startService(i);
        }
        else
        {
            // Other items, including Home/Up, go to the superclass, and its result is returned.
            bHandled = super.onOptionsItemSelected(item);
        }

        return bHandled;
    }

    /**
     * The wearable version is read only for logging; the visible effect is syncing the radio
     * groups with the stored values.
     */
    public void updateAppInfo() {
        final String wearableVersion = mSettings.getString("WearableVersion", "");
        Log.d(TAG, "ver: " + wearableVersion);

        updateCurrentValues();
    }

    /**
     * Calendar data goes to the basic preview, and temperature unit and weather go to the weather
     * preview.
     */
    public void updateAppData()
    {
        WatchFaceView watchFaceView = (WatchFaceView) findViewById(R.id.watchFace);
        WatchFaceView watchFaceViewDigital = (WatchFaceView) findViewById(R.id.watchFaceDigital);
        WatchFaceView watchFaceViewWeather = (WatchFaceView) findViewById(R.id.watchFaceWeather);
        watchFaceView.updateCalendar();
        watchFaceViewWeather.updateTempUnit();
        watchFaceViewWeather.updateWeather();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAppInfo();
        updateAppData();

        // Records the wall-clock time of each resume under PingTime.
        long pingTime = System.currentTimeMillis();
        mSettings.setLong("PingTime", pingTime);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Refresh previews when settings change
        Log.d(TAG, "prefs changed " + sharedPreferences + " key:" + s);

        // A change to any key, whatever its name, redraws the previews.
        updateAppData();
    }

    /**
     * Message code the console handler acts on; other codes go straight to the default handling.
     */
    public static final int CONSOLE_MSG = 1;

    // Handler that shows console output on the main thread
    final Handler m_handler = new Handler(Looper.getMainLooper())
    {
        // Bound to the main looper, so the TextView and ScrollView are touched only on the UI
        // thread, whatever thread called onLineAdded.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CONSOLE_MSG)
            {
                TextView msgBox = (TextView) findViewById(R.id.consoleView);
                // The text replaces the view's content rather than being appended, and the scroll
                // view then jumps to its end so the newest line stays visible.
                msgBox.setText((String) msg.obj);

                ScrollView scrollView = (ScrollView) findViewById(R.id.consoleScrollView);

                scrollView.fullScroll(View.FOCUS_DOWN);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onLineAdded(String lines) {
        // Send to handler
        android.os.Message msg = m_handler.obtainMessage();
        // Only a message is queued here, which keeps all view work on the main thread regardless
        // of the caller's thread.
        msg.what = CONSOLE_MSG;
        msg.obj = lines;
        m_handler.sendMessage(msg);
    }

}
