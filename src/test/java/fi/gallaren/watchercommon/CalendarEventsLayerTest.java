/*
 * Checks CalendarEventsLayer on a 320-pixel bitmap: how an event becomes an arc on a 12-hour face,
 * the minutes left to the next event, and when the next event's text is drawn. The instance block
 * builds the frame each test shares, and native graphics mode makes drawing change real pixels so
 * drawn() can see them.
 */
package fi.gallaren.watchercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarEventsLayerTest {
    static final long HOUR = 3600000;
    final long now = System.currentTimeMillis();
    final Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    final Rect bounds = new Rect(0, 0, 320, 320);
    final CalendarEventsLayer layer = new CalendarEventsLayer();
    final CalendarEventsData data = new CalendarEventsData();
    final WatchFrameProperties frame = new WatchFrameProperties();

    {
        layer.init(RuntimeEnvironment.getApplication(), new Paint());
        layer.setEventsData(data);
        frame.setCanvas(canvas);
        frame.time = new GregorianCalendar();
        frame.currentTimeUtc = now;
        // The face starts at now rounded down to a multiple of 12 hours of epoch time; now at 3.5
        // hours past such a boundary gives a face start 3.5 hours back.
        frame.faceTimeUtc = now - now % (12 * HOUR);
        frame.currentEndTimeUtc = now + 12 * HOUR;
        frame.ve.digitalClock = true;
        frame.ve.moreInfo = true;
        frame.update();
    }

    /**
     * Takes start and end times in pairs; each title is "e" plus the pair's first index, so e0,
     * e2, e4.
     */
    void events(long... startEnd) {
        StringBuilder json = new StringBuilder("{\"events\":[");
        for (int i = 0; i < startEnd.length; i += 2) {
            json.append(i > 0 ? "," : "").append(CalendarEventsDataTest.event("e" + i, startEnd[i], startEnd[i + 1], false));
        }
        data.setEventsJson(json.append("]}").toString());
    }

    /**
     * True once any pixel is not transparent; a newly created bitmap is fully transparent.
     */
    boolean drawn() {
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 320; x++) {
                if (bitmap.getPixel(x, y) != Color.TRANSPARENT) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void eventsAreClippedToTheNext12Hours() {
        events(now - HOUR, now + 13 * HOUR, now - 2 * HOUR, now - HOUR, now + 13 * HOUR, now + 14 * HOUR);

        // Sorted by start, index 1 runs from an hour ago to 13 hours ahead and is cut to now
        // through currentEndTimeUtc: 12 hours at 30 degrees an hour is a 360-degree sweep, and the
        // arc starts at now, so 3.5 hours past face start gives 105 degrees.
        Object clipped = layer.createDrawItem(data.getEvents().get(1), frame);
        assertEquals(360.0f, ReflectionHelpers.<Float>getField(clipped, "sweepAngle"), 0.01f);
        assertEquals((now - frame.faceTimeUtc) / (float) HOUR * 30, ReflectionHelpers.<Float>getField(clipped, "startAngle"), 0.01f);
        // The event that ended an hour ago and the one starting past the 12-hour window give no
        // draw item.
        assertNull(layer.createDrawItem(data.getEvents().get(0), frame));
        assertNull(layer.createDrawItem(data.getEvents().get(2), frame));
    }

    @Test
    public void minutesToTheNextEventOrMinusOneWithoutOne() {
        events(now + 30 * 60000, now + HOUR);
        layer.onDraw(canvas, bounds, frame);
        assertEquals(30, layer.getMinutesToNextEvent());
        assertEquals(1, layer.getNumVisibleEvents());

        // An empty events array replaces the list, unlike input with no events key, so no next
        // event is left.
        events();
        layer.onDraw(canvas, bounds, frame);
        assertEquals(-1, layer.getMinutesToNextEvent());
    }

    @Test
    public void nextEventInfoIsHiddenPastTheChosenWindow() {
        events(now + 13 * HOUR, now + 14 * HOUR);
        // Thirteen hours ahead is outside the default next-event window, so nothing is drawn.
        layer.renderNextEventInfo(canvas, bounds, frame);
        assertFalse(drawn());

        // A value written through another Settings object on the same application takes effect at
        // the next render.
        new Settings(RuntimeEnvironment.getApplication()).setInt("NextEventMaxTimeDeltaHours", 8760);
        layer.renderNextEventInfo(canvas, bounds, frame);
        assertTrue(drawn());
    }
}
