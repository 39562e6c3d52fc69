/*
 * Tests the WatcherWatchFace engine under Robolectric's native graphics, so frames drawn into a
 * 320×320 bitmap have real pixels to check. Calendar and weather arrive either as Settings strings
 * before start or as data items put from a second GoogleApiClient. The engine is driven with taps,
 * ambient and visibility changes and overlay touches. Private fields are read through
 * ReflectionHelpers: mCurrentView on the service, mWatchFace and mCalendarEventsData on the
 * engine, and mWatchAnalytics for the events queued for the phone.
 */
package fi.gallaren.watcherwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import fi.gallaren.watchercommon.CalendarEventsData;
import fi.gallaren.watchercommon.Defs;
import fi.gallaren.watchercommon.Settings;
import fi.gallaren.watchercommon.WatchFace;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatcherWatchFaceTest {
    /**
     * Three hourly points, the last with an icon that the ring test expects to still count as
     * visible.
     */
    static final String WEATHER = "{\"locality\":\"Oulu\",\"hourly\":[{\"icon\":\"clear-day\",\"temperature\":20},"
            + "{\"icon\":\"rain-light\",\"temperature\":18},{\"icon\":\"tornado\",\"temperature\":17}]}";

    final Host host = new Host();
    /**
     * Settings on Host's own application, so values written here are there when the face starts.
     */
    final Settings settings = new Settings(host.app);
    final Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Scans every pixel for an exact ARGB match, 102400 reads for a 320×320 frame; blended pixels
     * at shape edges don't match.
     */
    static boolean has(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One timed event titled Standup from start to end in epoch ms, with all_day as the string
     * "0".
     */
    static String calendar(long start, long end) {
        return "{\"events\":[{\"title\":\"Standup\",\"dtStart\":" + start + ",\"dtEnd\":" + end + ",\"all_day\":\"0\"}]}";
    }

    /**
     * mCurrentView is an index into VIEW_CARUSEL, so this returns the value stored at that index,
     * not the index itself.
     */
    int currentView() {
        WatcherWatchFace face = host.service(WatcherWatchFace.class.getName());
        return Defs.Views.VIEW_CARUSEL[ReflectionHelpers.<Integer>getField(face, "mCurrentView")];
    }

    @Test
    public void engineStartsAndDrawsAFrame() {
        host.startWatchFace(frame);
        idle(1000);

        // The frame's centre pixel must be painted after a second of redraws.
        assertNotEquals(Color.TRANSPARENT, frame.getPixel(160, 160));
    }

    @Test
    public void drawsTheNextEventMinutesWeatherRingAndAmbient() {
        long now = System.currentTimeMillis();
        // Standup starts in 30 minutes and ends in 90.
        settings.setString("fi.gallaren.watcher.calendar", calendar(now + 1800000, now + 5400000));
        settings.setString("fi.gallaren.watcher.weather", WEATHER);
        CanvasWatchFaceService.Engine engine = host.startWatchFace(frame);
        idle(1000);
        assertTrue(has(frame, 0xFFFFFFFF));  // the next event, white
        assertTrue(has(frame, 0xFF1689AF));  // the minutes to it
        // In interactive mode, the pixel at (160, 5), near the top edge, has this colour; in
        // ambient mode it must be black.
        assertEquals(0xFF2A3550, frame.getPixel(160, 5));

        engine.onAmbientModeChanged(true);
        idle(1000);
        assertEquals(Color.BLACK, frame.getPixel(160, 5));

        engine.onAmbientModeChanged(false);
        // Two centre taps step twice through the carousel, to the view showing the weather ring.
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, 160, 160, 0);
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, 160, 160, 0);
        idle(1000);
        assertTrue(has(frame, 0xFFFFD54F));  // clear-day on the weather ring
        WatchFace face = ReflectionHelpers.getField(engine, "mWatchFace");
        assertEquals(3, face.mWeatherLayer.getVisibleDataPoints());  // an unknown icon still shows its hour
    }

    @Test
    public void touchGlowsAndCentreTapsCycleTheViews() {
        CanvasWatchFaceService.Engine engine = host.startWatchFace(frame);
        WatchFace face = ReflectionHelpers.getField(engine, "mWatchFace");

        // A touch, as opposed to a tap, adds one glow item; by the end of the test a second has
        // passed and the glow list is empty.
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TOUCH, 160, 160, 0);
        assertEquals(1, face.mGlowItems.size());
        // A tap at x 10, near the left edge, leaves the view unchanged, while centre taps step
        // through the carousel: 0, 2, 3 and back to 0.
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, 10, 160, 0);
        assertEquals(0, currentView());
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, 160, 160, 0);
        assertEquals(2, currentView());
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, 160, 160, 0);
        assertEquals(3, currentView());
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, 160, 160, 0);
        assertEquals(0, currentView());
        idle(1000);
        assertTrue(face.mGlowItems.isEmpty());
        // The taps are queued as Tapped events in the service's analytics.
        WatchAnalytics analytics = ReflectionHelpers.getField(host.service(WatcherWatchFace.class.getName()), "mWatchAnalytics");
        assertTrue(analytics.mJsonEventArray.toString().contains("\"et\":\"Tapped\""));
    }

    @Test
    public void dataItemsFromThePhoneApplyLiveAndAreRestoredOnTheNextStart() {
        CanvasWatchFaceService.Engine engine = host.startWatchFace(frame);
        // A second client on the same application plays the phone side, putting data items at
        // /calendar, /weather and /settings.
        GoogleApiClient phone = new GoogleApiClient.Builder(host.app).build();
        long now = System.currentTimeMillis();
        PutDataMapRequest calendar = PutDataMapRequest.create("/calendar");
        calendar.getDataMap().putString("fi.gallaren.watcher.calendar", calendar(now + 1800000, now + 5400000));
        PutDataMapRequest weather = PutDataMapRequest.create("/weather");
        weather.getDataMap().putString("fi.gallaren.watcher.weather", WEATHER);
        PutDataMapRequest units = PutDataMapRequest.create("/settings");
        units.getDataMap().putInt("TempUnit", 2);
        units.getDataMap().putInt("ClockType", 2);
        // NextEventMaxTimeDeltaHours 12 keeps Standup, 30 minutes away, inside the window, so one
        // calendar event is expected.
        units.getDataMap().putInt("NextEventMaxTimeDeltaHours", 12);
        for (PutDataMapRequest item : new PutDataMapRequest[] {calendar, weather, units}) {
            Wearable.DataApi.putDataItem(phone, item.asPutDataRequest());
        }
        host.settle();

        WatchFace face = ReflectionHelpers.getField(engine, "mWatchFace");
        assertEquals(1, ReflectionHelpers.<CalendarEventsData>getField(engine, "mCalendarEventsData").getEvents().size());
        assertEquals(3, face.mWeatherLayer.getEvents().size());
        assertEquals(2, (int) ReflectionHelpers.getField(face.mWeatherLayer, "mTempUnit"));
        assertEquals(2, settings.getInt("ClockType", 0));

        // The next start runs without the first service, so the calendar and weather it shows must
        // come from what was stored.
        host.services.clear();
        CanvasWatchFaceService.Engine next = host.startWatchFace(frame);
        assertEquals(1, ReflectionHelpers.<CalendarEventsData>getField(next, "mCalendarEventsData").getEvents().size());
        assertEquals(3, ReflectionHelpers.<WatchFace>getField(next, "mWatchFace").mWeatherLayer.getEvents().size());
    }

    @Test
    public void analyticsGoBackAsPingsAndAreClearedOnDelivery() {
        List<String> pings = new ArrayList<>();
        // Records each message the watch sends as "path data".
        Wearable.MessageApi.addListener(new GoogleApiClient.Builder(host.app).build(),
                event -> pings.add(event.getPath() + " " + new String(event.getData())));
        CanvasWatchFaceService.Engine engine = host.startWatchFace(frame);
        // The first ping goes out as the engine starts, with no events yet, and the face stores
        // its round shape in WearableInfo.
        assertTrue(pings.get(0).startsWith("/ping {\"watch_events\":[],\"session\":{"));
        assertTrue(settings.getString("WearableInfo", "").contains("\"isRound\":true"));

        engine.onAmbientModeChanged(true);
        engine.onVisibilityChanged(false);
        // 601000 ms, just over ten minutes of looper time, pass before the tick that sends Screen
        // On, Ambient and Screen Off together in one ping.
        idle(601000);
        engine.onTimeTick();
        host.settle();

        String last = pings.get(pings.size() - 1);
        for (String event : new String[] {"Screen On", "Ambient", "Screen Off"}) {
            assertTrue(last.contains("\"et\":\"" + event + "\""));
        }
        WatchAnalytics analytics = ReflectionHelpers.getField(host.service(WatcherWatchFace.class.getName()), "mWatchAnalytics");
        assertEquals(0, analytics.mJsonEventArray.length());
    }

    @Test
    public void overlayFlingShowsTheNextViewAndLongPressHidesIt() {
        CanvasWatchFaceService.Engine engine = host.startWatchFace(frame);
        WatcherWatchFace face = host.service(WatcherWatchFace.class.getName());
        // The overlay's private view receives the raw touch events.
        View overlay = ReflectionHelpers.<OverlayView>getField(engine, "mOverlayView").mView;

        long t = SystemClock.uptimeMillis();
        // A 160 px move to the right within 40 ms is taken as a fling and moves the carousel to
        // view 2.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 160, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180, 160, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 260, 160, 0));
        assertEquals(2, currentView());

        t = SystemClock.uptimeMillis();
        // A press held for a second with no up event is taken as a long press: the overlay goes
        // GONE and mInteractiveMode turns false.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 160, 0));
        idle(1000);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(ReflectionHelpers.<Boolean>getField(face, "mInteractiveMode"));
    }
}
