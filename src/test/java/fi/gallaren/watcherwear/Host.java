package fi.gallaren.watcherwear;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part (started services, alarms, loopers) and the Wear host's part (the watch
 * face's engine over a bitmap) for WatcherStart and the tests.
 */
public class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    private int mStartId = 0;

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
    void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 10; ) {
            boolean worked = !main.isIdle();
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
