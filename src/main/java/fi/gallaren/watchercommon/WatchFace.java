/*
 * Renders one frame of an analog or digital watch face onto a Canvas. init must run first: it
 * creates the shared bitmaps, the Paint and the three layers, and update then stores the view and
 * time that draw uses. draw picks the background, hand alphas and visible elements from the
 * current view and paints the background and fading tap glows. It then fills the shared frame
 * properties and hands them to the calendar, weather and digital clock layers around the rotated
 * hand bitmaps. Its result tells whether anything is still animating.
 */
package fi.gallaren.watchercommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

public class WatchFace
{
    /**
     * Reused across frames; draw overwrites its fields on each call before the layers read it.
     */
    WatchFrameProperties mFrameProperties = new WatchFrameProperties();
    boolean mLowBitAmbient = false;
    boolean mAmbientMode = false;
    boolean mAntiAlias = false;
    boolean mInteractiveMode = true;
    GregorianCalendar mTime;
    Paint mPaint;
    int mCurrentView;

    /**
     * Copied into the frame properties at the start of every draw.
     */
    int mChinSize = 0;

    public CalendarEventsLayer mCalendarEventsLayer;
    public WeatherLayer mWeatherLayer;
    public DigitalClockLayer mDigitalClockLayer;

    public class GlowItem
    {
        /**
         * Wall-clock milliseconds at the tap; draw measures the fade from this.
         */
        long timeStarted;
        int x;
        int y;
    }
    /**
     * Taps added by startGlow; draw removes each entry once 800 ms have passed. Vector keeps
     * single add and remove calls synchronized.
     */
    public Vector<GlowItem> mGlowItems = new Vector<>();

    public void startGlow(int x, int y)
    {
        GlowItem gi = new GlowItem();
        gi.x = x;
        gi.y = y;
        gi.timeStarted = System.currentTimeMillis();
        mGlowItems.add(gi);
    }

    public void setChinSize(int size)
    {
        mChinSize = size;
    }

    public void setInteractiveMode(boolean interactive)
    {
        mInteractiveMode = interactive;
    }

    /**
     * Requires init to have created mPaint. This is the same Paint that init handed to each layer.
     */
    public void setViewMode(boolean antiAlias, boolean ambientMode, boolean lowBitAmbient)
    {
        mAntiAlias = antiAlias;
        mAmbientMode = ambientMode;
        mLowBitAmbient = lowBitAmbient;

        mPaint.setAntiAlias(antiAlias);
        mPaint.setFilterBitmap(antiAlias);
    }

    /**
     * SharedBitmaps.init must run before draw, which reads the singleton. The Paint is created
     * here and shared with all three layers.
     */
    public void init(Context context)
    {
        SharedBitmaps.init(context);

        Theme theme = new Theme();
        theme.initThemeFromJsonResource(context, "blue");

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);

        mCalendarEventsLayer = new CalendarEventsLayer();
        mCalendarEventsLayer.init(context, mPaint);

        mWeatherLayer = new WeatherLayer();
        mWeatherLayer.init(context, mPaint);

        mDigitalClockLayer = new DigitalClockLayer();
        mDigitalClockLayer.init(context, mPaint);
    }

    /**
     * Must be called before the first draw, since draw reads the stored time.
     */
    public void update(int currentView, GregorianCalendar time)
    {
        mCurrentView = currentView;
        mTime = time;
    }

    Rect getRect(Bitmap image)
    {
        return new Rect(0, 0, image.getWidth(), image.getHeight());
    }

    /* Draw faceview to the given canvas within given bounds. */
    public boolean draw(Canvas canvas, Rect bounds, View view)
    {
        mFrameProperties.chinSize = mChinSize;

        mFrameProperties.parentView = view;
        mFrameProperties.setCanvas(canvas);

        // To be determined based on view
        WatchFrameProperties.VisibleElements ve = mFrameProperties.ve;
        ve.reset();

        mFrameProperties.viewMode = mCurrentView;

        // Default radii and minute alpha are set before the switch, and the digital views replace
        // them.
        mFrameProperties.setRadiuses(80.0f, 120.0f);

        mFrameProperties.minuteHandAlpha = 255;

        SharedBitmaps bitmaps = SharedBitmaps.getInstance();

        // Each view picks its own backgrounds and hand alphas. The digital views hide the hands
        // and show the digital clock instead; the weather view dims the minute hand to 64 of 255
        // and turns on the weather layer.
        switch (mCurrentView)
        {
            case Defs.Views.DEFAULT:
            {
                mFrameProperties.background = bitmaps.mBackground;
                mFrameProperties.ambientBackground = bitmaps.mBackgroundAmbient;
                mFrameProperties.hourHandAlpha = 255.0f;
                mFrameProperties.minuteHandAlpha = 255.0f;
                mFrameProperties.secondHandAlpha = 255.0f;
            }
            break;

            case Defs.Views.DIGITAL:
            {
                mFrameProperties.background = bitmaps.mBackgroundGradient;
                mFrameProperties.ambientBackground = null;
                ve.moreInfo = false;
                ve.digitalClock = true;
                ve.drawHands = false;
                ve.drawSecondHand = false;
                mFrameProperties.setRadiuses(137.0f, 142.0f);
                mFrameProperties.hourHandAlpha = 0.0f;
                mFrameProperties.minuteHandAlpha = 0.0f;
                mFrameProperties.secondHandAlpha = 0.0f;
            }
            break;

            case Defs.Views.DIGITAL_MORE_INFO:
            {
                mFrameProperties.background = bitmaps.mBackgroundGradient;
                mFrameProperties.ambientBackground = null;
                ve.moreInfo = true;
                ve.digitalClock = true;
                ve.drawHands = false;
                ve.drawSecondHand = false;
                mFrameProperties.setRadiuses(137.0f, 142.0f);
                mFrameProperties.hourHandAlpha = 0.0f;
                mFrameProperties.minuteHandAlpha = 0.0f;
                mFrameProperties.secondHandAlpha = 0.0f;
            }
            break;

            case Defs.Views.WEATHER:
            {
                mFrameProperties.background = bitmaps.mBackgroundGradient;
                mFrameProperties.ambientBackground = null;
                mFrameProperties.hourHandAlpha = 255.0f;
                mFrameProperties.minuteHandAlpha = 64.0f;
                mFrameProperties.secondHandAlpha = 255.0f;
                ve.weather = true;
            }
            break;
        }

        float centerX = mFrameProperties.centerX;
        float centerY = mFrameProperties.centerY;

        float seconds = mTime.get(Calendar.SECOND);
        float minutes = mTime.get(Calendar.MINUTE);
        float hours = mTime.get(Calendar.HOUR_OF_DAY);

        // Angles are in radians: at 15 seconds secRot is pi/2, or 90 degrees. The minute angle
        // adds the seconds fraction so the hand moves smoothly. The hour angle covers 2 pi every
        // 12 hours, so at 15:30 it is 15.5/6 pi, which is 465 degrees and equal to 105, between
        // three and four.
        float secRot = seconds / 30f * (float) Math.PI;
        float subSecs = seconds / 60f; // For smooth minute hand
        float minRot = (minutes + subSecs) / 30f * (float) Math.PI;
        float hrRot = ((minutes / 60f + hours + subSecs / 60f) / 6f) * (float) Math.PI;

        Matrix matrix = new Matrix();
        Paint bgPaint = new Paint();

        // Set filtering if resolution mismatch between canvas and bitmap
        if (view != null || canvas.getWidth() != mFrameProperties.background.getWidth())
        {
            bgPaint.setFilterBitmap(true);
        }

        // In ambient mode the ambient background is drawn instead. If the chosen bitmap is null,
        // the bounds are filled with colour 0 at alpha 255, which is opaque black.
        if (!mAmbientMode)
        {
            if (mFrameProperties.background != null)
            {
                canvas.drawBitmap(mFrameProperties.background, getRect(mFrameProperties.background), bounds, bgPaint);
            }
            else
            {
                bgPaint.setColor(0);
                bgPaint.setAlpha(255);
                canvas.drawRect(0, 0, bounds.width(), bounds.height(), bgPaint);
            }
        }
        else
        {
            if (mFrameProperties.ambientBackground != null)
            {
                canvas.drawBitmap(mFrameProperties.ambientBackground, getRect(mFrameProperties.background), bounds, bgPaint);
            }
            else
            {
                bgPaint.setColor(0);
                bgPaint.setAlpha(255);
                canvas.drawRect(0, 0, bounds.width(), bounds.height(), bgPaint);
            }
        }

        // Tap glow
        if (mGlowItems.size() > 0)
        {
            Paint additivePainter = new Paint();

            additivePainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            additivePainter.setAntiAlias(true);
            additivePainter.setFilterBitmap(true);

            long currentTime = System.currentTimeMillis();
            Vector<GlowItem> oldGlows = new Vector<GlowItem>();

            for (int i = 0; i < mGlowItems.size(); i++)
            {
                GlowItem gi = mGlowItems.get(i);

                // t counts 400 ms steps since the tap: full strength below 400 ms, a quadratic
                // fade until 800 ms, then the glow is queued for removal. At 600 ms t is 1.5, so
                // alpha is 0.5 squared, 0.25.
                double t = (currentTime - gi.timeStarted) / 400.0;

                float alpha = 1.0f;

                if (t < 1.0)
                {
                    // full intensity
                }
                else if (t < 2.0)
                {
                    // fade out
                    alpha = (float)(1.0 - (t - 1.0));
                    alpha *= alpha; // quadratic
                }
                else
                {
                    oldGlows.add(gi);
                    alpha = 0.0f;
                }

                // Peak strength is 11 of 255 because the drawing is additive. At alpha 0.25 this
                // gives 2, and past about 682 ms it rounds to 0 and nothing is drawn.
                int glowAlpha = (int)(0.045f * alpha * 255.0);

                if (glowAlpha > 0)
                {
                    additivePainter.setAlpha(glowAlpha);
                    // From here alpha is reused as a scale: it is clamped to at least 0.4 and
                    // multiplied by 1.2, so a fresh glow draws at 1.2 times its size and a late
                    // one at 0.48.
                    if (alpha < 0.4f) alpha = 0.4f;
                    alpha *= 1.2f;

                    Matrix glowMatrix = new Matrix();

                    float x = gi.x - bitmaps.mGlow.getWidth() / 2;
                    float y = gi.y - bitmaps.mGlow.getHeight() / 2;

                    // The glow is centred on the tap point, then scaled about that point so its
                    // growth stays centred there.
                    glowMatrix.setTranslate(x, y);
                    glowMatrix.postScale(alpha, alpha, gi.x, gi.y);
                    canvas.drawBitmap(bitmaps.mGlow, glowMatrix, additivePainter);

                    // center smaller drawing to improve the effect
                    glowMatrix.postScale(0.6f * alpha, 0.6f * alpha, gi.x, gi.y);
                    // postScale calls stack on the same matrix. At full strength this second copy
                    // is 1.2 times 0.72, which is 0.864, and the next one is 0.864 times 1.584,
                    // about 1.37.
                    canvas.drawBitmap(bitmaps.mGlow, glowMatrix, additivePainter);

                    // ..and once more
                    glowMatrix.postScale(alpha*alpha*1.1f, alpha*alpha*1.1f, gi.x, gi.y);
                    canvas.drawBitmap(bitmaps.mGlow, glowMatrix, additivePainter);
                }
            }

            // Expired glows are removed after the loop, not inside it, so the index walk is not
            // disturbed.
            mGlowItems.removeAll(oldGlows);
        }

        // Start of the current 12-hour face period
        int faceTimeHour;
        if ((int)hours < 12) { faceTimeHour = 0; } else { faceTimeHour = 12; }

        GregorianCalendar faceTime = new GregorianCalendar(mTime.get(Calendar.YEAR), mTime.get(Calendar.MONTH), mTime.get(Calendar.DAY_OF_MONTH), faceTimeHour, 0, 0);
        long watchFaceTime = faceTime.getTimeInMillis();

        // Hours since that start, times 30 degrees per hour: at 15:30 this is 3.5 hours past noon,
        // giving 105 degrees, matching the hour hand.
        mFrameProperties.currentHourAngle = mTime.getTimeInMillis() - watchFaceTime;
        mFrameProperties.currentHourAngle = mFrameProperties.currentHourAngle / (60.0f * 60.0f * 1000.0f);
        mFrameProperties.currentHourAngle *= 30.0f;

        mFrameProperties.faceTimeUtc = watchFaceTime;
        mFrameProperties.currentTimeUtc = mTime.getTimeInMillis();
        // End of the window the layers see, 43,200,000 ms (12 hours) after now.
        mFrameProperties.currentEndTimeUtc = mFrameProperties.currentTimeUtc + 12 * 60 * 60 * 1000;
        mFrameProperties.time = mTime;
        mFrameProperties.ambientMode = mAmbientMode;
        mFrameProperties.lowBitMode = mLowBitAmbient;
        // All frame fields must be set before update and before the layers draw.
        mFrameProperties.update();

        // Calendar
        mCalendarEventsLayer.onDraw(canvas, bounds, mFrameProperties);

        // Hands are drawn scaled at render time
        float handScale = mFrameProperties.scale;
        // Hand bitmaps draw only their 40 by 170 region from (140,30) to (180,200), placed at the
        // same coordinates; the canvas matrix then scales them and rotates them about the centre.
        Rect handSrc = new Rect(140, 30, 180, 200);
        RectF handDst = new RectF(140, 30, 180, 200);

        // Second hand
        if (!mAmbientMode && ve.drawSecondHand && ve.drawHands)
        {
            // preScale applies the scale first, so the scaled hand is then rotated about the
            // centre in canvas coordinates. The second hand is skipped in ambient mode.
            matrix.reset();
            matrix.postRotate((float)Math.toDegrees(secRot), centerX, centerY);
            matrix.preScale(handScale, handScale);
            canvas.setMatrix(matrix);

            mPaint.setAlpha((int)mFrameProperties.secondHandAlpha);
            canvas.drawBitmap(bitmaps.mSecondHand, handSrc, handDst, mPaint);
            mPaint.setAlpha(255);
        }

        // Minute hand
        if (ve.drawHands)
        {
            matrix.reset();
            matrix.postRotate((float)Math.toDegrees(minRot), centerX, centerY);
            matrix.preScale(handScale, handScale);
            canvas.setMatrix(matrix);

            if (!mAmbientMode)
            {
                if (mFrameProperties.minuteHandAlpha != 255)
                {
                    mPaint.setAlpha((int) mFrameProperties.minuteHandAlpha);
                    canvas.drawBitmap(bitmaps.mMinuteHand, handSrc, handDst, mPaint);
                    mPaint.setAlpha(255);
                }
                else
                {
                    canvas.drawBitmap(bitmaps.mMinuteHand, handSrc, handDst, mPaint);
                }
            }
            else
            {
                // ambient mode minute hand does not have alpha
                canvas.drawBitmap(bitmaps.mMinuteHandAmbient, handSrc, handDst, mPaint);
            }
        }

        // Hour hand
        if (ve.drawHands)
        {
            matrix.reset();
            matrix.postRotate((float)Math.toDegrees(hrRot), centerX, centerY);
            matrix.preScale(mFrameProperties.scale, mFrameProperties.scale);
            canvas.setMatrix(matrix);

            if (!mAmbientMode)
            {
                mPaint.setAlpha((int) mFrameProperties.hourHandAlpha);
                canvas.drawBitmap(bitmaps.mHourHand, handSrc, handDst, mPaint);
                mPaint.setAlpha(255);
            }
            else
            {
                // ambient mode hour hand does not have alpha
                canvas.drawBitmap(bitmaps.mHourHandAmbient, handSrc, handDst, mPaint);
            }
        }


        // Clears the hand transform so the triangle and later layers draw in plain canvas
        // coordinates.
        matrix.reset();
        canvas.setMatrix(matrix);

        // Without hands, a triangle marks the hour. Each of its points is scaled, shifted left by
        // half the unscaled triangle width, moved to 2 units beyond the hour radius above the
        // centre, then rotated by the hour angle.
        if (!ve.drawHands)
        {
            float wh = bitmaps.mHourTriangle.getWidth() / 2;

            matrix.reset();
            matrix.setTranslate(centerX, centerY - mFrameProperties.hourRadius - 2);
            matrix.preTranslate(-wh, 0);
            matrix.postRotate((float) Math.toDegrees(hrRot), centerX, centerY);
            matrix.preScale(mFrameProperties.scale, mFrameProperties.scale);
            canvas.drawBitmap(bitmaps.mHourTriangle, matrix, mPaint);
        }


        // Weather
        if (ve.weather)
        {
            mWeatherLayer.onDraw(canvas, bounds, mFrameProperties);
        }

        // Next event info
        if (ve.digitalClock)
        {
            // Next event info and the digital clock both draw only in the digital views, with the
            // calendar info first.
            mCalendarEventsLayer.renderNextEventInfo(canvas, bounds, mFrameProperties);
        }

        // Digital clock
        if (ve.digitalClock)
        {
            mDigitalClockLayer.onDraw(canvas, bounds, mFrameProperties);
        }

        // True while any glow is still listed or the frame properties report animating.
        return mGlowItems.size() > 0 || mFrameProperties.animating;
    }
}
