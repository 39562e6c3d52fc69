package fi.gallaren.watcherwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatcherWatchFaceTest {
    final Host host = new Host();
    final Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void engineStartsAndDrawsAFrame() {
        host.startWatchFace(frame);
        idle(1000);

        assertNotEquals(Color.TRANSPARENT, frame.getPixel(160, 160));
    }

    @Test
    public void overlayFlingShowsTheNextViewAndLongPressHidesIt() {
        CanvasWatchFaceService.Engine engine = host.startWatchFace(frame);
        WatcherWatchFace face = host.service(WatcherWatchFace.class.getName());
        View overlay = ReflectionHelpers.<OverlayView>getField(engine, "mOverlayView").mView;

        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 160, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180, 160, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 260, 160, 0));
        assertEquals(1, (int) ReflectionHelpers.getField(face, "mCurrentView"));

        t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 160, 0));
        idle(1000);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(ReflectionHelpers.<Boolean>getField(face, "mInteractiveMode"));
    }
}
