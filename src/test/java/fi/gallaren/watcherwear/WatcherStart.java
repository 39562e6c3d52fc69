/*
 * Runs the whole app once and saves two pictures. It loads calendar events from a JSON file, sets
 * a location, launches SettingsActivity and starts the watch face drawing into a bitmap. It then
 * renders the settings page and writes both as PNG files. Finally it prints what the watch shows,
 * the stored settings keys, the notification titles and the count of statistics requests. System
 * properties choose the events file, web directory, location and output directory, each with a
 * default.
 */
package fi.gallaren.watcherwear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;

import fi.gallaren.stubs.WebServices;
import fi.gallaren.watchercommon.CalendarEventsData;
import fi.gallaren.watchercommon.Settings;
import fi.gallaren.watchercommon.WatchFace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the phone app and the watch face on the given input, with Robolectric as
 * Android, Host as the Wear host and the stand-ins in stubs/, and writes what they show.
 * mvn test -Dtest=WatcherStart [-Dwatcher.events=F] [-Dwatcher.web=DIR] [-Dwatcher.location=LAT,LON|none] [-Dwatcher.out=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatcherStart {

    @Test
    public void run() throws Exception {
        // target/start unless watcher.out is given; mkdirs creates it and any missing parents.
        File out = new File(System.getProperty("watcher.out", "target/start"));
        out.mkdirs();
        Host host = new Host();
        WebServices web = host.startWeb(new File(System.getProperty("watcher.web", "stubs/web")));
        host.startCalendar();
        // Each event has start and end in minutes from now, a title and an optional allDay flag.
        JSONArray events = new JSONArray(new String(Files.readAllBytes(
                new File(System.getProperty("watcher.events", "stubs/events.json")).toPath()), "UTF-8"));
        long now = System.currentTimeMillis();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            // Minutes to milliseconds: a start of 90 becomes now + 5400000.
            long start = now + e.getLong("start") * 60000, end = now + e.getLong("end") * 60000;
            if (e.optBoolean("allDay")) {  // all-day events run from midnight to midnight, UTC
                // Subtracting the remainder rounds down to UTC midnight. For example, 133200000
                // (one day plus 13 h) loses 46800000 and becomes 86400000.
                start -= start % 86400000;
                end -= end % 86400000;
            }
            host.addEvent(e.getString("title"), start, end, e.optBoolean("allDay"));
        }
        // Must be LAT,LON in degrees or none, which leaves the location unset.
        String location = System.getProperty("watcher.location", "60.17,24.94");
        if (!location.equals("none")) {
            String[] latLon = location.split(",");
            host.setLocation(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
        }

        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // Launched from the package's launch intent, as the home screen would.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launcher).setup().get();
        activity.onWindowFocusChanged(true);
        host.settle();
        host.fireAlarms(5);

        Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        CanvasWatchFaceService.Engine engine = host.startWatchFace(frame);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.settle();

        // A hardware renderer gives each preview a canvas of its own size: a software layer does too.
        for (int id : new int[] {R.id.watchFaceWeather, R.id.watchFace, R.id.watchFaceDigital}) {
            activity.findViewById(id).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        View page = activity.getWindow().getDecorView();
        // The page is measured at its current width and a fixed 1100 px height, then laid out and
        // drawn into a bitmap of exactly that size, so the picture's height does not depend on the
        // screen.
        page.measure(View.MeasureSpec.makeMeasureSpec(page.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1100, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, page.getMeasuredWidth(), page.getMeasuredHeight());
        Bitmap settings = Bitmap.createBitmap(page.getMeasuredWidth(), page.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(settings));  // the first frame starts the previews' animations
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing again after a second of looper time shows the previews with their animations
        // under way; it draws over the first frame in the same bitmap.
        page.draw(new Canvas(settings));
        write(settings, new File(out, "settings.png"));
        write(frame, new File(out, "watch.png"));

        Settings stored = new Settings(host.app);
        // Private engine fields give the calendar and weather counts for the summary.
        CalendarEventsData calendar = ReflectionHelpers.getField(engine, "mCalendarEventsData");
        WatchFace face = ReflectionHelpers.getField(engine, "mWatchFace");
        System.out.println("watch: " + calendar.getEvents().size() + " calendar events, "
                + face.mWeatherLayer.getEvents().size() + " weather points, TempUnit "
                + stored.getInt("TempUnit", 0) + ", ClockType " + stored.getInt("ClockType", 0));
        // TreeSet sorts the stored keys, so the printed list has the same order on every run.
        System.out.println("settings: " + new TreeSet<>(stored.getPreferences().getAll().keySet()));
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        System.out.println("notifications: " + titles + "; statistics requests: " + web.statisticsRequests.get());
        System.out.println("pictures: " + new File(out, "settings.png") + ", " + new File(out, "watch.png"));
        // Stops the web services startWeb returned.
        web.stop();
    }

    /**
     * PNG is lossless, so the quality of 100 has no effect; try-with-resources closes the stream
     * even if compress throws.
     */
    private static void write(Bitmap bitmap, File file) throws Exception {
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
