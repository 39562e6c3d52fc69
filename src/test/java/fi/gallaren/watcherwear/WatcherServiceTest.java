/*
 * Runs WatcherService inside Host and checks what it stores in Settings and pushes to the watch
 * under paths such as /settings and /locale. It also checks what it logs through FlurryAgent and
 * shows as notifications. host.settle is called after each action and before any check.
 * startWatchFace brings up a watch-face engine whose private fields show what reached the watch.
 */
package fi.gallaren.watcherwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.flurry.android.FlurryAgent;

import fi.gallaren.watchercommon.CalendarEventsData;
import fi.gallaren.watchercommon.Log;
import fi.gallaren.watchercommon.Settings;

import java.io.File;
import java.time.Duration;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WatcherServiceTest {
    final Host host = new Host();
    final Settings settings = new Settings(RuntimeEnvironment.getApplication());
    /**
     * A 320×320 bitmap the watch-face engine draws into.
     */
    final Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);

    @Test
    public void connectingPushesTheSettings() {
        settings.setInt("ClockType", 2);
        // ClockType 2 is stored before the service starts and must arrive in the /settings push.
        host.service(WatcherService.class.getName());
        host.settle();

        assertEquals(2, host.pushed.get("/settings").getInt("ClockType"));
    }

    @Test
    public void calendarChangesReachTheWatchFaceWithinFourDays() {
        host.startCalendar();
        CanvasWatchFaceService.Engine engine = host.startWatchFace(frame);
        host.service(WatcherService.class.getName());
        host.settle();
        // Clears FlurryAgent.EVENTS so only the reads caused by the two new events are counted.
        FlurryAgent.EVENTS.clear();

        long now = System.currentTimeMillis();
        // The event five days out falls outside the window this test expects. Only Standup, 30 to
        // 60 minutes away, reaches the engine and calendar_json.
        host.addEvent("Next week", now + Duration.ofDays(5).toMillis(), now + Duration.ofDays(6).toMillis(), false);
        host.addEvent("Standup", now + 1800000, now + 3600000, false);
        host.settle();

        // One read for each change: a finished read no longer follows the calendar.
        assertEquals(2, FlurryAgent.EVENTS.stream().filter(e -> e.startsWith("Calendar read")).count());
        CalendarEventsData events = ReflectionHelpers.getField(engine, "mCalendarEventsData");
        assertEquals(1, events.getEvents().size());
        assertEquals("Standup", events.getEvents().get(0).getTitle());
        assertTrue(settings.getString("calendar_json", "").contains("\"title\":\"Standup\""));
    }

    @Test
    public void aPingIsCountedStoredAndAnsweredWithSurveyAndFullPush() throws Exception {
        // Fixes Joda's clock at noon today, so the run sees the same time of day whenever it is
        // started; the finally block restores the system clock for later tests.
        DateTimeUtils.setCurrentMillisFixed(new LocalDate().toDateTimeAtStartOfDay().plusHours(12).getMillis());
        try {
            host.startWeb(new File("stubs/web"));
            // 4000 stored watch events become 4001 once the ping's event is counted.
            settings.setInt("NumWatchEvents", 4000);
            host.service(WatcherService.class.getName());
            host.settle();
            CanvasWatchFaceService.Engine engine = host.startWatchFace(frame);
            // Cleared so the check below sees only pushes made after the engine started.
            host.pushed.clear();
            // The time tick comes eleven minutes of looper time after the engine started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
            engine.onTimeTick();
            host.settle();
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }

        assertEquals(4001, settings.getInt("NumWatchEvents", 0));
        assertEquals("1.0", settings.getString("WearableVersion", ""));
        // The service stores the version, model and round shape the watch reported.
        assertEquals(Settings.getDeviceModel(), settings.getString("WatchModel", ""));
        assertTrue(settings.getBoolean("RoundFace", false));
        assertTrue(FlurryAgent.EVENTS.stream().anyMatch(e -> e.startsWith("Watch: Screen On")));
        assertFalse(host.pushed.containsKey("/settings"));  // only the first ping pushes everything
        // Notification id 1 is the survey, and SURVEY_1 is set along with it.
        Notification survey = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Watcher User Survey", survey.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(settings.getBoolean("SURVEY_1", false));
    }

    @Test
    public void localeJsonIsStoredAndPushedAndLocaleChangesAreLogged() {
        Log.setEnabled(true);
        // The locale JSON arrives as an extra on the start intent; it is stored, then pushed under
        // /locale with key fi.gallaren.watcher.locale.
        host.app.startService(new Intent(host.app, WatcherService.class).putExtra("locale_json", "{\"language\":\"fi\"}"));
        host.settle();

        assertEquals("{\"language\":\"fi\"}", settings.getString("locale_json", ""));
        assertEquals("{\"language\":\"fi\"}", host.pushed.get("/locale").getString("fi.gallaren.watcher.locale"));
        host.app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowLog.getLogsForTag("LOCALE").isEmpty());
    }
}
