/*
 * Draws calendar events on the watch face as arcs around the hour ring, and draws the next event's
 * countdown and details as text. onDraw first paints a twelve-segment background ring. It then
 * turns each event from mEventsData into a draw item clipped to the current time window and
 * highlights the next event. Finally it draws a countdown arc to that event and records the
 * visible count and the minutes remaining. renderNextEventInfo separately builds a spanned string
 * of countdown, date and start–end times, then lays it out below centre with the title.
 * setEventsData must be called before either drawing method, because both dereference mEventsData.
 */
package fi.gallaren.watchercommon;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import java.text.SimpleDateFormat;
import java.util.Vector;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class CalendarEventsLayer extends WatcherLayer implements WatchFaceInfo
{
    /**
     * Null until setEventsData is called; both onDraw and renderNextEventInfo read it without a
     * null check.
     */
    private CalendarEventsData mEventsData;
    /**
     * Written by onDraw as rounded whole minutes until the next event's start, or -1 when there is
     * none; for example, 90 500 ms ahead is 1.51 minutes, which rounds to 2.
     */
    private int mMinutesToNextEvent = 0;
    /**
     * Number of events whose arcs the last onDraw call actually drew, excluding those that
     * createDrawItem rejected.
     */
    private int mNumVisibleEvents = 0;
    private Typeface mFont;
    private Typeface mFontLight;

    public int getMinutesToNextEvent() { return mMinutesToNextEvent; }
    public int getNumVisibleEvents() { return mNumVisibleEvents; }

    float testAngle = 0.0f;

    // Compares UTC day numbers only, ignoring time zones
    protected boolean isSameDay(long timestamp1, long timestamp2)
    {
        // 86 400 000 ms per day fits in an int; integer division gives the day index, so 86 399
        // 999 and 86 400 000 fall on days 0 and 1.
        long milliSecondsInADay = 1000 * 60 * 60 * 24;
        long daysSinceEpoch1 = timestamp1 / milliSecondsInADay;
        long daysSinceEpoch2 = timestamp2 / milliSecondsInADay;
        
        return daysSinceEpoch1 == daysSinceEpoch2;        
    }

    public CalendarEventsLayer()
    {
        mFont = Typeface.create("sans-serif", Typeface.NORMAL);

        mFontLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    public void setEventsData(CalendarEventsData eventsData)
    {
        mEventsData = eventsData;
    }

    /**
     * Returns null for an event lying wholly outside [currentTimeUtc, currentEndTimeUtc],
     * otherwise clips it to that window. For example, an event from 30 minutes ago to one hour
     * ahead is clipped to start now, giving a one-hour sweep.
     */
    CalendarEventDrawItem createDrawItem(CalendarEvent ce, WatchFrameProperties frameProperties)
    {
        long startTime = ce.getStartTimeUTC();
        long endTime = ce.getEndTimeUTC();

        if ( startTime > frameProperties.currentEndTimeUtc)
            return null;

        // The comparison is strict, so an event ending exactly at the current time is still drawn,
        // with zero length.
        if ( endTime < frameProperties.currentTimeUtc )
            return null;

        if ( startTime < frameProperties.currentTimeUtc)
            startTime = frameProperties.currentTimeUtc;

        if ( endTime > frameProperties.currentEndTimeUtc)
            endTime = frameProperties.currentEndTimeUtc;

        // The start angle is measured from faceTimeUtc rather than from the current time, while
        // the sweep comes from the clipped length.
        float sa = ce.timeToAngle(startTime - frameProperties.faceTimeUtc);
        long eventLength = endTime - startTime;
        float sweepAngle = ce.timeToAngle(eventLength);

        // These widths and offsets are unscaled; onDraw multiplies them by frameProperties.scale.
        float strokeWidth = 10.0f;
        float radiusOffset  = 0.0f;

        int color = Defs.Graphics.EventBaseColor;

        // Long events become a thin background-coloured line drawn 9 units inside the normal ring
        // radius.
        if (ce.isLong())
        {
            color = Defs.Graphics.EventBgColor;
            strokeWidth = 2.0f;
            radiusOffset = -9.0f;

        }

        return new CalendarEventDrawItem(sa, sweepAngle, color, strokeWidth, radiusOffset);
    }

    RectF createCenteredRect(Rect bounds, float radius)
    {
        // Integer division runs before the float conversion, so a width of 401 gives 200; the
        // centre is relative to the bounds' origin.
        float cx = bounds.width() / 2;
        float cy = bounds.height() / 2;

        RectF r = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        return r;
    }

    /**
     * Draws a countdown arc only when the event starts within 60 minutes. At 15 minutes away, the
     * sector is 90 degrees and the stroke is (60-15)/6 = 7.5, so the stroke thickens as the event
     * nears and never drops below 2.
     */
    private void renderMinutesEventIndicator(CalendarEvent event, Canvas canvas, Rect bounds, WatchFrameProperties frameProperties)
    {
        Paint paint = new Paint(mPaint);

        // Render next event arcs...
        final float maxMinutes = 60.0f;

        float durationMins = (event.getStartTimeUTC() - frameProperties.currentTimeUtc) / (1000.0f * 60.0f);

        if ( durationMins > maxMinutes)
            return;


        float width = 10.0f;

        paint.setColor(Defs.Graphics.MinutesColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);

        float angle = frameProperties.getMinutesStartAngle();
        float sectorLength = (durationMins / maxMinutes)* 360.0f;

        float minuteIndicatorWidth = (maxMinutes - durationMins) / Defs.Graphics.MinuteIndicatorWidthDiv;
        if ( minuteIndicatorWidth < 2.0f)
            minuteIndicatorWidth = 2.0f;

        // Pulling the radius in by half the stroke keeps the arc's outer edge fixed at minRadius
        // while the width changes.
        RectF rMinutes = createCenteredRect(bounds, (frameProperties.minRadius - 0.5f * minuteIndicatorWidth));

        paint.setStrokeWidth(minuteIndicatorWidth);

        canvas.drawArc(rMinutes, angle, sectorLength, false, paint);
    }

    /**
     * Draws a countdown arc when the event starts within 12 hours. The width is HourWidth times (1
     * - hours/12) cubed: 3 hours away gives 90 degrees and 0.75³·10 ≈ 4.2, while 6 hours away
     * gives 1.25, which is raised to 2.
     */
    private void renderHoursEventIndicator(CalendarEvent event, Canvas canvas, Rect bounds, WatchFrameProperties frameProperties)
    {
        Paint paint = new Paint(mPaint);

        // Render next event arcs...
        final float maxHours = 12.0f;

        float durationHours = (event.getStartTimeUTC() - frameProperties.currentTimeUtc) / (1000.0f * 60.0f * 60.0f);

        if ( durationHours > maxHours)
            return;


        float currHourMod = (1.0f - durationHours / maxHours);

        currHourMod = currHourMod * Defs.Graphics.HourWidth * currHourMod*currHourMod;
        if ( currHourMod < 2.0f)
            currHourMod = 2.0f;

        paint.setColor(Defs.Graphics.HoursColor);
        paint.setStyle(Paint.Style.STROKE);


        float angle = frameProperties.getHoursStartAngle();
        float sectorLength = (durationHours / maxHours)* 360.0f;

        // The radius is hourRadius + 1.5·HourWidth minus half the stroke, so the outer edge stays
        // at hourRadius + 15 and the arc grows inward.
        RectF rHours = createCenteredRect(bounds, (frameProperties.hourRadius + Defs.Graphics.HourWidth * 1.0f + (Defs.Graphics.HourWidth * 0.5f- 0.5f * currHourMod)));
        paint.setStrokeWidth(currHourMod);

        canvas.drawArc(rHours, angle, sectorLength, false, paint);
    }

    /**
     * Scales only the colour channels and keeps alpha; results are truncated and floored at 0, so
     * factor 0.2 turns 129 into 25.
     */
    public static int darker (int color, float factor)
    {
        int a = Color.alpha( color );
        int r = Color.red( color );
        int g = Color.green( color );
        int b = Color.blue( color );

        return Color.argb( a,
                Math.max( (int)(r * factor), 0 ),
                Math.max( (int)(g * factor), 0 ),
                Math.max( (int)(b * factor), 0 ) );
    }

    /**
     * Scales only alpha; a factor of 0 yields a fully transparent colour with the same RGB.
     */
    public static int transparent (int color, float factor)
    {
        int a = Color.alpha( color );
        int r = Color.red( color );
        int g = Color.green( color );
        int b = Color.blue( color );

        return Color.argb( Math.max( (int)(a * factor), 0 ),
                           r,
                           g,
                           b );
    }

    public void onDraw(Canvas canvas, Rect bounds, WatchFrameProperties frameProperties)
    {
        // Works on a copy so that shader, colour and stroke changes here do not alter the shared
        // mPaint.
        Paint paint = new Paint(mPaint);

       // Show event indicator...
        if (frameProperties.ambientMode && frameProperties.lowBitMode)
            paint.setColor(Defs.Graphics.EventBgColorLowBit);
        else
        {
            // lowBitAmbientAnimAlpha is the blend factor between 1.0 and 0.2 and is used to darken
            // the gradient's tail colour.
            float darkenMul = MathUtils.lerp(1.0f, 0.2f, frameProperties.lowBitAmbientAnimAlpha);

            // The gradient holds EventBgColor up to 60 percent of the sweep, then fades to zero
            // alpha at the end, because transparent with factor 0 clears alpha.
            int[] colors  = {Defs.Graphics.EventBgColor, Defs.Graphics.EventBgColor, darker(transparent(Defs.Graphics.EventBaseColor, 0.00f),darkenMul)};
            float[] steps  = {0.0f, 0.6f, 1.0f};

            // Create our sweep gradient with our 3 colors at the 3 positions.
            SweepGradient sg = new SweepGradient(bounds.centerX(), bounds.centerY(), colors, steps);

            // Rotate the gradient so that it starts at the hours start angle.
            Matrix gradientMatrix = new Matrix();
            // Android sweep gradients begin at the positive x axis (3 o'clock), so this rotation
            // moves the colour start to the hours start angle.
            gradientMatrix.postRotate(frameProperties.getHoursStartAngle(), bounds.centerX(), bounds.centerY());

            // Set the matrix to the sweep gradient.
            sg.setLocalMatrix(gradientMatrix);

            // Apply the shader to our paint
            paint.setShader(sg);

            paint.setColor(Defs.Graphics.EventBgColor);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10.0f* frameProperties.scale);
        RectF r = createCenteredRect(bounds, frameProperties.hourRadius + 10.0f* frameProperties.scale);

        // Twelve 28-degree arcs start at i·30+1, so i=0 covers 1 to 29 degrees; this leaves a
        // 2-degree gap at every multiple of 30.
        for ( int i = 0; i < 12; i++ )
        {
            float startAngle = i*30 + 1;
            canvas.drawArc(r, startAngle, 28, false, paint);
        }

        // Clearing the shader lets the event arcs below use their solid colours.
        paint.setShader(null);

        // Render calendar events
        Vector<CalendarEvent> events = mEventsData.getEvents();

        CalendarEvent nextEvent = mEventsData.getNextEvent(frameProperties.currentTimeUtc);

        int eventsDrawn = 0;


        for ( int i = 0; i < events.size(); i++ )
        {
            CalendarEvent ce = events.elementAt(i);

            // Render event indicator...
            CalendarEventDrawItem dr = createDrawItem(ce, frameProperties);

            if (dr != null)
            {
                // The next event is matched with equals, and its draw item's colour is replaced
                // with white before painting.
                if ( ce.equals(nextEvent) )
                {
                    dr.color = Defs.Graphics.NextEventBaseColor;
                }

                paint.setColor(dr.color);
                paint.setStrokeWidth(dr.strokeWidth * frameProperties.scale);

                // Items without an offset reuse the background ring; long events with offset -9
                // are drawn at hourRadius + 1·scale.
                RectF rr = r;
                if(dr.radiusOffset != 0.0f)
                    rr = createCenteredRect(bounds, (frameProperties.hourRadius + (10.0f+dr.radiusOffset) * frameProperties.scale));

                // Subtracting 90 moves angle 0 from Android's 3 o'clock to 12 o'clock.
                canvas.drawArc(rr, dr.startAngle-90.0f, dr.sweepAngle, false, paint);
                eventsDrawn++;
            }
        }

        mNumVisibleEvents = eventsDrawn;

        if ( nextEvent != null )
        {
            //  Store minutes to next event...
            mMinutesToNextEvent =  Math.round((nextEvent.getStartTimeUTC() - frameProperties.currentTimeUtc) / (1000.0f * 60.0f));
            // The digital clock view gets the 12-hour arc; otherwise the 60-minute arc is drawn.
            if (frameProperties.ve.digitalClock)
                renderHoursEventIndicator(nextEvent, canvas, bounds, frameProperties);
            else
                renderMinutesEventIndicator(nextEvent, canvas, bounds, frameProperties);
        }
        else
        {
            mMinutesToNextEvent = -1;
        }
    }

    public void textBuilderAppend(boolean isLollipop, SpannableStringBuilder builder, String text, Object spanObject)
    {
        // The span is attached only on Lollipop or newer; on older versions the text is appended
        // without it.
        if (isLollipop && spanObject != null)
            builder.append(text, spanObject, 0);
        else
            builder.append(text);
    }

    /**
     * Builder for the countdown and time text that routes every span append through the version
     * check made once in its constructor.
     */
    private class TimeTextBuilder extends SpannableStringBuilder
    {

        private boolean m_isLollipop = false;

        public TimeTextBuilder()
        {
            m_isLollipop = Defs.isLollipopOrNewer();
        }

        // Spans cannot be appended together with text before Lollipop, so set them separately there
        @Override
        public SpannableStringBuilder append(CharSequence text, Object what, int flags)
        {
            if (m_isLollipop)
                super.append(text, what, flags);
             else
            {
                // The length is recorded before and after the append so that the span covers
                // exactly the newly added text.
                int start =length();
                super.append(text);
                int end = length();
                setSpan(what, start, end, 0);
            }

            return this;
        }
    }

    /**
     * Renders nothing when there is no next event or when it starts beyond the
     * NextEventMaxTimeDeltaHours setting.
     */
    public void renderNextEventInfo(Canvas canvas, Rect bounds, WatchFrameProperties frameProperties)
    {
        CalendarEvent ce = mEventsData.getNextEvent(frameProperties.currentTimeUtc);

        if ( ce == null )
        {
           return;
        }

        long timeDelta = ce.getStartTimeUTC() - frameProperties.currentTimeUtc;

        long timeDeltaToShow = mSettings.getInt("NextEventMaxTimeDeltaHours", 12);
        // The value is a long, so it does not overflow; the default of 12 hours becomes 43 200 000
        // ms.
        timeDeltaToShow *= 60*60*1000;

        if (timeDelta > timeDeltaToShow)
        {
            return;
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setARGB(255, 255, 255, 255);
        // animAlpha in the range 0 to 1 maps to a paint alpha of 0 to 255.
        textPaint.setAlpha((int)(frameProperties.animAlpha*255.0f));
        textPaint.setTypeface(mFont);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        int bboxWidth = (int)(270.0f * frameProperties.scale);

        float x = bounds.centerX();
        float y = bounds.centerY() + (15.0f * frameProperties.scale);


        int clockType = mSettings.getInt("ClockType", Defs.Clock.DEFAULT);
        boolean is12hClock = false;
        if ( clockType == Defs.Clock.CLOCK_12H)
            is12hClock = true;

        textPaint.setTextSize(24.0f * frameProperties.scale);
        TextPaint titlePaint =  new TextPaint(textPaint);

        // The title wraps at 270·scale and is later drawn translated to the horizontal centre,
        // below the time text.
        StaticLayout textTitleLayout = new StaticLayout(ce.getTitle(), titlePaint, bboxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);


        TextPaint timeTextPaint = new TextPaint(textPaint);

        // Left alignment lets the ALIGN_CENTER layout below do the centring across the full bounds
        // width.
        timeTextPaint.setTextAlign(Paint.Align.LEFT);
        timeTextPaint.setTypeface(mFont);

        TimeTextBuilder ssb = new TimeTextBuilder();

        // Do not show time if it is not "soon"
        if (timeDelta < (1000*60*60*12) && frameProperties.ve.moreInfo)
        {
            // The delta is treated as a UTC instant after the epoch, so its hour and minute fields
            // read the remaining time; 2 h 5 min gives "2" and "05". This works only because
            // deltas here are under 12 hours.
            DateTime dt = new DateTime(timeDelta, DateTimeZone.UTC);

            int start = ssb.length();

            if (timeDelta < (1000*60*60) ) // When under an hour to next event, show as minutes only
            {
                DateTimeFormatter fm = new DateTimeFormatterBuilder().appendMinuteOfHour(1).toFormatter();
                ssb.append(dt.toString(fm));
            }
            else
            {
                DateTimeFormatter fh = new DateTimeFormatterBuilder().appendHourOfDay(1).toFormatter();
                DateTimeFormatter fm = new DateTimeFormatterBuilder().appendMinuteOfHour(2).toFormatter();

                ssb.append(dt.toString(fh));
                // Very small relative-size spaces act as narrow gaps, giving text such as "2 h 05
                // m ▶".
                ssb.append("  ", new RelativeSizeSpan(0.0975f), 0);
                ssb.append("h ", new RelativeSizeSpan(0.65f), 0);
                ssb.append(dt.toString(fm));
            }


            ssb.append("  ", new RelativeSizeSpan(0.0975f), 0);
            ssb.append("m ", new RelativeSizeSpan(0.65f), 0);

            int end  = ssb.length();
            // Both the countdown range from start to end and the arrow are coloured with the same
            // ARGB value.
            ssb.setSpan(new ForegroundColorSpan(0xfffabc4f), start, end, 0);

            ssb.append("▶", new ForegroundColorSpan(0xfffabc4f), 0);

            ssb.append(" ", new RelativeSizeSpan(0.65f), 0);
        }


        boolean dateAndTimeInSameLine = false;

        // Always show date, if event is not in 12 hours, or is all-day
        if (ce.isAllDay() || timeDelta > (1000*60*60*12))
        {
            // SimpleDateFormat formats the start time in the device's default time zone and
            // locale.
            ssb.append(new SimpleDateFormat("E d MMM").format(ce.getStartTimeUTC()));

            dateAndTimeInSameLine = true;
        }

        // Do not render times for all day events...
        if (!ce.isAllDay())
        {
            if (dateAndTimeInSameLine)
                ssb.append("  "); // Make space between time & date;

            DateTime s = new DateTime(ce.getStartTimeUTC());
            DateTime e = new DateTime(ce.getEndTimeUTC());

            DateTimeFormatter fs  = null;
            DateTimeFormatter fs_ampm = null;

            if ( is12hClock)
            {
                // In 12-hour mode the hour is taken within the half day and " AM" or " PM" is
                // added at a smaller size, so 14:05 shows as a bold "2", a light "05" and "PM".
                fs = new DateTimeFormatterBuilder().appendHourOfHalfday(1).toFormatter();
                fs_ampm = new DateTimeFormatterBuilder().appendLiteral(' ').appendHalfdayOfDayText().toFormatter();
            }
            else
            {
                fs = new DateTimeFormatterBuilder().appendHourOfDay(1).toFormatter();
            }

            DateTimeFormatter fs_dot = new DateTimeFormatterBuilder().appendMinuteOfHour(2).toFormatter();

            ssb.append(s.toString(fs), new StyleSpan(android.graphics.Typeface.BOLD), 0);
            ssb.append(" ", new RelativeSizeSpan(0.2f), 0);
            ssb.append(s.toString(fs_dot), new TypefaceSpan("sans-serif-light"),0);

            if (fs_ampm != null)
                ssb.append(s.toString(fs_ampm), new RelativeSizeSpan(0.65f), 0);

            ssb.append(" ", new RelativeSizeSpan(0.65f), 0);
            ssb.append("-");

            ssb.append(" ", new RelativeSizeSpan(0.65f), 0);

            ssb.append(e.toString(fs), new StyleSpan(android.graphics.Typeface.BOLD), 0);
            ssb.append(" ", new RelativeSizeSpan(0.2f), 0);
            ssb.append(e.toString(fs_dot), new TypefaceSpan("sans-serif-light"),0);

            if (fs_ampm != null)
                ssb.append(e.toString(fs_ampm),  new RelativeSizeSpan(0.65f), 0);

        }

        timeTextPaint.setARGB(255, 255, 255, 255);
        timeTextPaint.setAlpha((int)(frameProperties.animAlpha*255.0f));
        timeTextPaint.setTypeface(mFont);


        // Make font size smaller when date and time are shown together (only for 12h clock)
        if (dateAndTimeInSameLine && is12hClock)
            timeTextPaint.setTextSize(22.0f * frameProperties.scale);

        // The layout spans the whole bounds width, so the time text is centred on the face.
        StaticLayout textTimeLayout = new StaticLayout(ssb, timeTextPaint, bounds.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        // Let's align text to top and let's place title after text
        canvas.save();
        // The time block is drawn at x = 0 because the layout centres it; the title is then offset
        // down by the time block's height.
        canvas.translate(0, y);
        textTimeLayout.draw(canvas);
        canvas.restore();

        canvas.save();
        canvas.translate(x, y + textTimeLayout.getHeight());
        textTitleLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Holds the angles in timeToAngle degrees, the colour, and the unscaled stroke and radius
     * offset. The colour is public so onDraw can override it for the next event.
     */
    private class CalendarEventDrawItem
    {
        public float startAngle;
        public float sweepAngle;
        public int color;
        public float strokeWidth;
        public float radiusOffset;

        public CalendarEventDrawItem(float sa, float swa, int c, float sw, float ro)
        {
            startAngle = sa;
            sweepAngle = swa;
            color = c;
            strokeWidth = sw;
            radiusOffset = ro;
        }
    }
}
