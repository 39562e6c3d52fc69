/*
 * Drives SettingsActivity under Robolectric and checks how it responds. Each test launches the
 * screen and acts on it through clicks, menu items or Settings values. Values the screen must read
 * at start are written before launch. Each test then checks the views, the stored Settings, what
 * Host holds as pushed to the watch, and which services or activities were started. launch keeps
 * its ActivityController in a static field so a later step can take the screen through its
 * lifecycle. idle advances the paused main looper so that posted work runs before the checks.
 */
package fi.gallaren.watcherwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fi.gallaren.watchercommon.Console;
import fi.gallaren.watchercommon.Log;
import fi.gallaren.watchercommon.Settings;
import fi.gallaren.watchercommon.WatchFace;
import fi.gallaren.watchercommon.WeatherLayer;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own Host and
     * Settings; host.pushed is read to see what reached the watch under each data path.
     */
    final Host host = new Host();
    final Settings settings = new Settings(RuntimeEnvironment.getApplication());

    /**
     * Set by every launch call and read by the lifecycle test, which pauses, stops and destroys
     * the screen launched last.
     */
    static ActivityController<SettingsActivity> launched;

    /**
     * Builds the activity from the package's launch intent, as the home screen would, and runs it
     * through setup. It then reports window focus and idles the looper once, so work posted from
     * those callbacks has run before the test looks.
     */
    static SettingsActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fi.gallaren.watcherwear");
        launched = Robolectric.buildActivity(SettingsActivity.class, launcher);
        SettingsActivity activity = launched.setup().get();
        activity.onWindowFocusChanged(true);
        idle(0);
        return activity;
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then; 0 runs only what
     * is already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * RadioGroup reports -1 here when no button in the group is checked.
     */
    static int checked(SettingsActivity activity, int group) {
        return ((RadioGroup) activity.findViewById(group)).getCheckedRadioButtonId();
    }

    /** Checks the radio button as a tap does, and lets the service push what changed. */
    SettingsActivity choose(int radioButton) {
        SettingsActivity activity = launch();
        host.settle();
        activity.findViewById(radioButton).performClick();
        host.settle();
        return activity;
    }

    /**
     * Reads the private mWatchFace field of the weather preview view to reach the layer it draws,
     * so tests can check what the preview was given.
     */
    static WeatherLayer weatherLayer(SettingsActivity activity) {
        return ReflectionHelpers.<WatchFace>getField(activity.findViewById(R.id.watchFaceWeather), "mWatchFace").mWeatherLayer;
    }

    /**
     * Drains the activity's queue of started-service intents into "ShortClassName action" strings,
     * such as ".WatcherService null" for an intent with no action. Each call consumes what it
     * returns, so a later call sees only services started since.
     */
    List<String> startedServices(SettingsActivity activity) {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            started.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
        }
        return started;
    }

    @Test
    public void opensWithPreviewsStoredValuesAndStartsTheService() {
        // ClockType 2 must show as the 12h button and TempUnit 1 as Fahrenheit; the other two
        // groups, left unset, show their defaults.
        settings.setInt("ClockType", 2);
        settings.setInt("TempUnit", 1);

        SettingsActivity activity = launch();

        assertNotNull(activity.getSupportActionBar());
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_refresh));
        assertNotNull(menu.findItem(R.id.action_about));
        assertTrue(activity.findViewById(R.id.watchFaceWeather).isShown());
        assertEquals(R.id.toggle12h, checked(activity, R.id.toggleClockType));
        assertEquals(R.id.toggleTempUnitF, checked(activity, R.id.toggleTemperatureUnit));
        assertEquals(R.id.toggleNextEvent12h, checked(activity, R.id.toggleNextEventRadioGroup));
        assertEquals(R.id.toggleWatchBasic, checked(activity, R.id.toggleWatchView));
        assertEquals(".WatcherService null", startedServices(activity).get(0));
    }

    @Test
    public void logsTheWearableVersionTheServiceStored() {
        settings.setString("WearableVersion", "2.4");
        // Logging is enabled before launch so the version line can be found under the Settings
        // tag.
        Log.setEnabled(true);
        launch();

        assertTrue(ShadowLog.getLogsForTag("Settings").stream().anyMatch(l -> l.msg.equals("ver: 2.4")));
    }

    @Test
    public void clockTypeIsStoredAndPushedToTheWatch() {
        // 24h is stored and pushed as 1, and tapping 12h afterwards pushes 2, so every change is
        // sent, not just the first.
        SettingsActivity activity = choose(R.id.toggle24h);

        assertEquals(1, settings.getInt("ClockType", 0));
        assertEquals(1, host.pushed.get("/settings").getInt("ClockType"));
        activity.findViewById(R.id.toggle12h).performClick();
        host.settle();
        assertEquals(2, host.pushed.get("/settings").getInt("ClockType"));
    }

    @Test
    public void temperatureUnitRedrawsTheWeatherPreviewAndIsPushed() {
        SettingsActivity activity = choose(R.id.toggleTempUnitK);

        assertEquals(2, settings.getInt("TempUnit", 0));
        assertEquals(2, host.pushed.get("/settings").getInt("TempUnit"));
        // The weather layer's private mTempUnit shows the preview now draws in Kelvin, value 2.
        assertEquals(2, (int) ReflectionHelpers.getField(weatherLayer(activity), "mTempUnit"));
    }

    @Test
    public void nextEventWindowAlwaysIsStoredAndPushed() {
        choose(R.id.toggleNextEventAlways);

        assertEquals(8760, settings.getInt("NextEventMaxTimeDeltaHours", 0));
        assertEquals(8760, host.pushed.get("/settings").getInt("NextEventMaxTimeDeltaHours"));
    }

    @Test
    public void watchViewChoiceShowsItsDescriptionAndCentresItsPreview() {
        SettingsActivity activity = launch();
        WebView description = (WebView) activity.findViewById(R.id.faceDescriptionwebView);
        HorizontalScrollView scroll = (HorizontalScrollView) activity.findViewById(R.id.watchFaceScroll);
        View basic = activity.findViewById(R.id.watchFace);

        ((RadioButton) activity.findViewById(R.id.toggleWatchWeather)).setChecked(true);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data
                .contains(activity.getString(R.string.desc_weather)));

        // Clicking a preview checks its radio button, and the description follows.
        activity.findViewById(R.id.watchFaceDigital).performClick();
        assertEquals(R.id.toggleWatchDigital, checked(activity, R.id.toggleWatchView));
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data
                .contains(activity.getString(R.string.desc_digital)));

        // After a second settles layout and scrolling, the scroll is left 20 px right of where the
        // basic preview sits centred in the scroll view, and the finger is lifted. The screen must
        // then select the basic preview and scroll it to the centre.
        idle(1000);
        scroll.scrollTo(basic.getLeft() + basic.getWidth() / 2 - scroll.getWidth() / 2 + 20, 0);
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 50, 0));
        idle(1000);
        assertEquals(R.id.toggleWatchBasic, checked(activity, R.id.toggleWatchView));
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Uses the screen width, not the scroll view's. For example, with basic at left 400, width
        // 300 and a 480 px screen, scrollX is 400 - 240 + 150 = 310.
        assertEquals(basic.getLeft() - screenWidth / 2 + basic.getWidth() / 2, scroll.getScrollX());
        assertNotNull(basic.getAnimation());
    }

    @Test
    public void aLinkInADescriptionOpensInTheBrowser() {
        SettingsActivity activity = launch();
        WebView description = (WebView) activity.findViewById(R.id.faceDescriptionwebView);

        // The WebView client is called directly; true means it handled the URL itself, which it
        // opens as an ACTION_VIEW intent instead of loading it in the description.
        assertTrue(shadowOf(description).getWebViewClient()
                .shouldOverrideUrlLoading(description, "https://example.org/help"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/help"), view.getData());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        SettingsActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);

        // The about screen is started through the application, so its intent comes from the
        // application's shadow. It is then built and set up to check the first child of its
        // content view.
        Intent about = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.about_text), text.getText().toString());
    }

    @Test
    public void refreshResetsTheForcedTimeAndAsksForWeatherAndCalendar() {
        settings.setLong("forced_time", 5000);
        SettingsActivity activity = launch();
        // Drains the services started at launch so the next list holds only what refresh started.
        startedServices(activity);

        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        assertEquals(0, settings.getLong("forced_time", -1));
        List<String> started = startedServices(activity);
        assertTrue(started.contains(".WeatherUpdater clear"));
        assertTrue(started.contains(".WatcherService ReadCalendar"));
    }

    @Test
    public void debugShowsTheConsoleAndLoadsTheDebugWeather() throws Exception {
        // enable_debug is set after launch and focus is given again, so the console must appear
        // once focus returns.
        SettingsActivity activity = launch();
        settings.setBoolean("enable_debug", true);
        activity.onWindowFocusChanged(true);
        Console.addLine("hello console");
        idle(0);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.consoleScrollView).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.consoleView)).getText().toString().contains("hello console"));
        // The options menu is rebuilt so the debug item's visibility follows the setting; idle(0)
        // runs the rebuild.
        activity.supportInvalidateOptionsMenu();
        idle(0);
        assertTrue(((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu()
                .findItem(R.id.action_load_debug_weather).isVisible());

        // With no weather_snapshot.json among the app's files, the item stores weather with
        // locality Helsinki in weather_json and feeds 12 points to the preview.
        shadowOf(activity).clickMenuItem(R.id.action_load_debug_weather);
        assertTrue(settings.getString("weather_json", "").startsWith("{\"locality\":\"Helsinki\""));
        assertEquals(12, weatherLayer(activity).getEvents().size());

        // Mode 0 is Context.MODE_PRIVATE, writing into the app's own files directory; once that
        // file exists, the same menu item stores its contents unchanged.
        try (OutputStream file = activity.openFileOutput("weather_snapshot.json", 0)) {
            file.write("{\"locality\":\"Saved\",\"hourly\":[]}".getBytes("UTF-8"));
        }
        shadowOf(activity).clickMenuItem(R.id.action_load_debug_weather);
        assertEquals("{\"locality\":\"Saved\",\"hourly\":[]}", settings.getString("weather_json", ""));
    }

    @Test
    public void aClosedScreenTakesNoConsoleLinesAndItsPreviewsStopRedrawing() {
        SettingsActivity activity = launch();
        // While the screen runs, the basic preview's private redraw handler has a message with
        // what 0 queued.
        Handler redraw = ReflectionHelpers.getField(activity.findViewById(R.id.watchFace), "mUpdateTimeHandler");
        assertTrue(redraw.hasMessages(0));

        // Takes the last launched screen through pause, stop and destroy. Two seconds of idling
        // then give any redraw still running the chance to post again, which must not happen.
        launched.pause().stop().destroy();
        Console.addLine("after closing");
        idle(2000);

        assertFalse(((TextView) activity.findViewById(R.id.consoleView)).getText().toString().contains("after closing"));
        assertFalse(redraw.hasMessages(0));
    }
}
