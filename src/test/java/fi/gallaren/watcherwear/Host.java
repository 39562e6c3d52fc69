package fi.gallaren.watcherwear;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import fi.gallaren.stubs.CalendarProvider;
import fi.gallaren.stubs.WebServices;
import fi.gallaren.watchercommon.Defs;
import fi.gallaren.watchercommon.WeatherReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays Android's part (started services, alarms, loopers) and the Wear host's part (the watch
 * face's engine over a bitmap) for WatcherStart and the tests.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    /** The last data item pushed over the link on each path, as its DataMap. */
    final Map<String, DataMap> pushed = new HashMap<>();
    private int mStartId = 0;

    public Host() {
        // Robolectric's clock starts at 1970: start it at the real time instead.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // A new process has no weather request in flight (the flag is static).
        ReflectionHelpers.setStaticField(WeatherReader.class, "mRequesting", false);
        Wearable.DataApi.addListener(new GoogleApiClient.Builder(app).build(), events -> {
            for (DataEvent event : events) {
                pushed.put(event.getDataItem().getUri().getPath(),
                        DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
            }
        });
    }

    /** Starts the web stand-in on the folder and points the code's web addresses at it. */
    public WebServices startWeb(File folder) throws IOException {
        WebServices web = new WebServices(folder);
        Defs.Urls.FORECAST = web.base() + WebServices.FORECAST_PATH;
        Defs.Urls.IP_LOCATION = web.base() + WebServices.IP_LOCATION_PATH;
        Defs.Urls.SURVEY_ENABLED = web.base() + WebServices.SURVEY_PATH;
        Defs.Urls.WEATHER_STATISTICS = web.base() + WebServices.STATISTICS_PATH;
        return web;
    }

    /**
     * Registers the calendar stand-in, and CalendarChangeReceiver with its manifest filter
     * (Robolectric registers manifest receivers without their data part).
     */
    void startCalendar() {
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);
        filter.addDataScheme("content");
        filter.addDataAuthority(CalendarContract.AUTHORITY, null);
        app.registerReceiver(new CalendarChangeReceiver(), filter);
    }

    void addEvent(String title, long start, long end, boolean allDay) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.EVENT_LOCATION, "");
        values.put(CalendarContract.Events.DESCRIPTION, "");
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /** Turns the network location on and gives the device a last known fix. */
    public void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Delivers every intent passed to startService: the service is created once. */
    boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++mStartId);
            delivered = true;
        }
        return delivered;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<T>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /** Runs the main looper and started services until nothing is left to do, background work too. */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 10; ) {
            ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean worked = !main.isIdle() || background.getActiveCount() > 0 || !background.getQueue().isEmpty();
            main.idle();
            worked |= deliverStartedServices();
            quiet = worked ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Fires the repeating alarm that WatcherService sets, once a minute of alarm time. */
    void fireAlarms(int minutes) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (int i = 0; i < minutes; i++) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (alarm == null) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            app.startService(shadowOf(alarm.operation).getSavedIntent());
            settle();
        }
    }

    /** Starts WatcherWatchFace as the Wear host does: engine over the bitmap, round, visible. */
    CanvasWatchFaceService.Engine startWatchFace(Bitmap frame) {
        CanvasWatchFaceService face = service(WatcherWatchFace.class.getName());
        CanvasWatchFaceService.Engine engine = face.onCreateEngine();
        engine.onCreate(new BitmapHolder(frame));
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true)
                .setSystemWindowInsets(Insets.NONE).build());
        engine.onPropertiesChanged(new Bundle());
        engine.onVisibilityChanged(true);
        engine.onTimeTick();
        settle();
        return engine;
    }

    /** A SurfaceHolder whose surface is a bitmap. */
    static class BitmapHolder implements SurfaceHolder {
        private final Bitmap mBitmap;

        BitmapHolder(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        @Override public Canvas lockCanvas() { return new Canvas(mBitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }
}
