/*
 * Checks that a view change in WatchFrameAnimProperties starts an animation whose progress scales
 * the target values, is half done after 100 ms and ends with full values and animating off.
 */
package fi.gallaren.watchercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WatchFrameAnimPropertiesTest {

    /** One frame as WatchFace draws it: targets set, then update. */
    static void frame(WatchFrameAnimProperties p, int view, long millisLater) {
        // Moves Robolectric's clock forward so update sees the time passed since the previous
        // frame.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millisLater));
        p.viewMode = view;
        p.hourHandAlpha = 255;
        p.hourRadius = 100;
        p.update();
    }

    @Test
    public void aViewChangeAnimatesOver200MillisecondsThenStops() {
        WatchFrameAnimProperties p = new WatchFrameAnimProperties();
        frame(p, 0, 0);
        assertEquals(0, p.animAlpha, 0);
        assertEquals(0, p.hourHandAlpha, 0);
        assertTrue(p.animating);

        frame(p, 0, 100);
        // Half way, alpha 0.5 scales the hour hand target of 255 to 127.5, and the radius target
        // of 100 comes out as 90.
        assertEquals(0.5f, p.animAlpha, 1e-6);
        assertEquals(127.5f, p.hourHandAlpha, 1e-3);
        assertEquals(90f, p.hourRadius, 1e-3);

        // 600 ms after the start is well past the 200 ms animation.
        frame(p, 0, 500);
        assertEquals(1f, p.animAlpha, 0);
        assertEquals(255, p.textAlpha);
        assertFalse(p.animating);
    }
}
