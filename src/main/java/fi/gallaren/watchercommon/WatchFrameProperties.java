/*
 * Adds to the animation state the source time of the frame and the geometry taken from the canvas.
 * Sizes are given on a 320-unit reference face and scaled by the smaller canvas axis. The angle
 * helpers turn the frame's calendar time into hand angles in degrees, where 0 points to 3 o'clock
 * and -90 to 12, so the time must be set before they are called.
 */
package fi.gallaren.watchercommon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.GregorianCalendar;

public class WatchFrameProperties extends WatchFrameAnimProperties {

    //Source state
    public GregorianCalendar time;
    public long currentTimeUtc;
    public long faceTimeUtc;
    public long currentEndTimeUtc;
    public float currentHourAngle;
    public Bitmap ambientBackground;
    public Bitmap background;
    public View parentView;
    public float chinSize;

    //Transformed state
    public float centerX;
    public float centerY;
    public float xScale;
    public float yScale;
    public float scale;
    public WatchFrameProperties advanceFrame(WatchFrameProperties oldFrame) {
        return oldFrame == null ? new WatchFrameProperties() : oldFrame;
    }

    public void setCanvas(Canvas canvas) {
        // For example, a 400x360 canvas gives xScale 1.25, yScale 1.125, scale 1.125 and a centre
        // at (200, 180).
        xScale = canvas.getWidth()/320.0f;
        yScale = canvas.getHeight()/320.0f;
        centerX = canvas.getWidth()/2.0f;
        centerY = canvas.getHeight()/2.0f;
        if (xScale <= yScale)
            scale = xScale;
        else
            scale = yScale;
    }

    /**
     * Uses scale, so call this after setCanvas.
     */
    public void setRadiuses(float hr, float min) {
        hourRadius = hr*scale;
        minRadius = min*scale;
    }

    public float getMinutesStartAngle() {
        float startMins =  time.get(GregorianCalendar.MINUTE) +
                (time.get(GregorianCalendar.SECOND) / 60.0f);

        // For example, 15 minutes 30 seconds is 15.5 minutes, 93 degrees of the dial, and 3
        // degrees once the 90-degree offset is taken off.
        float minutesStartAngle = ((startMins / 60.0f) * (360)) - 90.0f;
        return minutesStartAngle;
    }

    public float getHoursStartAngle() {
        // HOUR is the 12-hour field, 0 to 11. For example, 3:30:00 gives 3.5 hours, 105 degrees,
        // and 15 after the offset.
        float startHours =  time.get(GregorianCalendar.HOUR) +
                (time.get(GregorianCalendar.MINUTE) / 60.0f +
                (time.get(GregorianCalendar.SECOND) / 60.0f/60.0f));

        float hourAngle = ((startHours / 12f) * 360) - 90.0f;
        return hourAngle;
    }

    public class VisibleElements {
        public boolean weather = false;
        public boolean moreInfo = false;
        public boolean digitalClock = false;
        public boolean drawSecondHand = true;
        public boolean drawHands = true;

        public void reset() {
            weather = false;
            moreInfo = false;
            digitalClock = false;
            drawSecondHand = true;
            drawHands = true;
        }
    }

    VisibleElements ve = new VisibleElements();
}
