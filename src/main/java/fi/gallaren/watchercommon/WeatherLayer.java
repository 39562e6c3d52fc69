/*
 * Draws up to twelve hourly forecast points around the dial. Each point has an icon on an outer
 * ring and its temperature on an inner ring, and slot 0 sits at the current hour's position.
 * setWeatherJson fills the event list from the "hourly" array and gives events without a time
 * consecutive whole hours. onDraw skips events older than an hour, fades and shrinks later slots,
 * and counts the events it drew in mVisibleDataPoints. Icons are 80x80 cells cut from one sprite
 * bitmap, three cells per row.
 */
package fi.gallaren.watchercommon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherLayer extends WatcherLayer {
    private static final String TAG = "WEATHER_LAYER";
    private static final int CELL_WIDTH = 80;
    private static final int CELL_HEIGHT = 80;
    private static final int CELLS_PER_ROW = 3;

    private String mWeatherLocation = "";
    private Vector<WeatherEvent> mWeatherEvents = new Vector<>();
    private int mVisibleDataPoints = 0;
    private HashMap<String, Rect> mIconIndexMap = new HashMap<>();
    private final float mWeatherIconRadius = 142.0f;
    private final float mWeatherTextRadius = 112.0f;
    private final float mWeatherIconScale = 0.8f;
    private final float mWeatherTextCenterFix = 12.0f;
    private int mTempUnit = Defs.TEMP_CELCIUS;

    public Vector<WeatherEvent> getEvents() {
        return mWeatherEvents;
    }

    public int getVisibleDataPoints() {
        return mVisibleDataPoints;
    }

    //clear-day
    //clear-night
    //rain
    //snow
    //sleet
    //wind
    //fog
    //cloudy
    //partly-cloudy-day
    //partly-cloudy-night

    private Rect getIconRect(int index) {
        // For example, index 4 gives row 1, column 1, which is Rect(80, 80, 160, 160). Index 16
        // gives Rect(80, 400, 160, 480).
        int ry = index / CELLS_PER_ROW;
        int rx = index % CELLS_PER_ROW;
        int x = rx * CELL_WIDTH;
        int y = ry * CELL_HEIGHT;
        return new Rect(x, y, x + CELL_WIDTH, y + CELL_HEIGHT);
    }

    void setIcon(String name, int index) {
        mIconIndexMap.put(name, getIconRect(index));
    }

    @Override
    public void init(Context context, Paint paint) {
        super.init(context, paint);

        // Several names share one cell, such as partly-cloudy and partly-cloudy-day at cell 3.
        // Names not listed here give null in onDraw, which logs the name and draws no icon.
        setIcon("clear-day", 0);
        setIcon("clear-night", 1);
        setIcon("cloudy", 2);
        setIcon("partly-cloudy-day", 3);
        setIcon("partly-cloudy", 3);
        setIcon("partly-cloudy-night", 4);
        setIcon("rain", 6);
        setIcon("rain-light", 6);
        setIcon("rain-heavy", 8);
        setIcon("snow", 9);
        setIcon("snow-heavy", 11);
        setIcon("snow-light", 10);
        setIcon("sleet", 12);
        setIcon("hail", 13);
        setIcon("wind", 14);
        setIcon("fog", 15);
        setIcon("thunderstorm", 16);
    }

    public void setTempUnit(int type){
        mTempUnit = type;
    }

    @Override
    public void onDraw(Canvas canvas, Rect bounds, WatchFrameProperties p) {
        float iconWH = 20 * p.scale;
        float iconHH = 20 * p.scale;

        double hours = p.time.get(GregorianCalendar.HOUR);
        double r = mWeatherIconRadius * p.scale;
        double tr = mWeatherTextRadius * p.scale;
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        Paint imgPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        boolean antiAlias = true;
        // Low-bit ambient mode turns off anti-aliasing and bitmap filtering for both icons and
        // text.
        if (p.ambientMode && p.lowBitMode) {
            antiAlias = false;
        }
        imgPaint.setAntiAlias(antiAlias);
        imgPaint.setFilterBitmap(antiAlias);

        Paint textPaint = new Paint(imgPaint);
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * p.scale);

        if (!mWeatherLocation.isEmpty()) {
            // The location shows only for a short time after a view change, at half alpha, fading
            // in with animAlpha.
            if (p.viewDuration < Defs.Weather.LOCATION_VISIBLE_TIME) {
                Paint locPaint = new Paint(textPaint);
                locPaint.setTextSize(15 * p.scale);
                locPaint.setAlpha((int) (128 * p.animAlpha));
                canvas.drawText(mWeatherLocation, cx, cy + 40 * p.scale, locPaint);
            }
        }

        int i;

        //Eliminate events from the past
        long thisHourUtc = p.currentTimeUtc - 3600*1000;
        for (i = 0; i < mWeatherEvents.size(); ++i) {
            if (mWeatherEvents.get(i).getTime() >= thisHourUtc)
                break;
        }

        int cutIndex = i;
        float realScreenHeight = bounds.height() - p.chinSize;

        mVisibleDataPoints = 0;

        for (i = 0; i < 12; ++i, ++cutIndex) {
            // The angle is this slot's twelfth of a turn, moved so that 0 is at 12 o'clock, plus
            // the current hour. At hour 3, slot 0 sits at 3 o'clock.
            double a = (i/12.0) * Math.PI * 2.0;
            a -= Math.PI/2.0;
            a += (hours/12.0f)*Math.PI*2.0;
            double sina = Math.sin(a);
            double cosa = Math.cos(a);
            float ix = cx + (float)(cosa * r);
            float iy = cy + (float)(sina * r);

            float tx = cx + (float)(cosa * tr);
            float ty = cy + (float)(sina * tr);
            // Adding half of ascent plus descent centres the text vertically on its point on the
            // ring.
            ty += mWeatherTextCenterFix * p.yScale;
            ty += (textPaint.descent() + textPaint.ascent()) / 2.0f;

            float verticalAlpha = 1 - i/12.0f;
            float indexCutAlpha = 1;
            // For example, slot 0 gives (1+0.5)² = 2.25, capped at 1. Slot 8 gives about 0.69, and
            // slot 11 gives about 0.34.
            float fade = verticalAlpha;
            fade += 0.5f;
            fade = fade*fade;
            if (fade > 1)
                fade = 1;

            // This uses fade before its 0.75 floor. Slot 11 would get 6, which is raised to 12.
            int textSize = (int)(18*fade);
            if (textSize < 12)
                textSize = 12;

            float alpha = fade;

            if (alpha < 0.25f) {
                alpha = 0.25f;
            }

            // The floor only limits how small the icon gets; alpha and text size were already
            // taken from the lower value.
            if (fade < 0.75f) {
                fade = 0.75f;
            }

            // When animAlpha reaches 1 this is at least 1 and so capped. Halfway, at 0.5, slot 0
            // gets 1 and slot 11 gets about 0.54.
            float animFade = verticalAlpha*p.animAlpha + indexCutAlpha*p.animAlpha*p.animAlpha*2;
            animFade = Math.min(animFade, 1);
            fade *= animFade;

            textPaint.setTextSize(textSize * p.scale);

            // In ambient mode every slot gets full alpha, but the animation fade still applies.
            if (p.ambientMode) {
                alpha = 1;
            }

            imgPaint.setAlpha((int) (alpha*255*animFade));
            textPaint.setAlpha((int) (alpha*255*animFade));

            //Weather found for this event
            String tempText;
            if (cutIndex < mWeatherEvents.size()) {
                WeatherEvent we = mWeatherEvents.get(cutIndex);
                // A null entry is skipped without drawing text and without being counted.
                if (we == null)
                    continue;

                Rect icoRect = mIconIndexMap.get(we.getIcon());

                boolean cutText = false;

                if (null != icoRect) {
                    fade *= mWeatherIconScale;
                    float ahWH = iconWH * fade;
                    float ahHH = iconHH * fade;
                    // An icon that would run past the visible height, meaning the bounds minus the
                    // chin, is moved up. Its temperature is then drawn only if the text sits above
                    // the icon's centre.
                    if (iy + ahHH > realScreenHeight) {
                        iy = realScreenHeight - ahHH;
                        cutText = true;
                    }
                    RectF rect = new RectF(ix-ahWH, iy-ahHH, ix+ahWH, iy+ahHH);
                    canvas.drawBitmap(mBitmaps.mWeatherIcons, icoRect, rect, imgPaint);
                } else {
                    Log.e(TAG, "No icon found for " + we.getIcon());
                }

                if (!cutText || ty < iy) {
                    tempText = Math.round(we.getTemperature(mTempUnit)) + "\u00B0";
                    canvas.drawText(tempText, tx, ty, textPaint);
                }

                // Counts each event drawn, with or without an icon. A slot with no event shows
                // "--" and is not counted.
                ++mVisibleDataPoints;
            } else {
                tempText = "--";
                canvas.drawText(tempText, tx, ty, textPaint);

            }

        }
    }

    public void setWeatherJson(String weatherDataJson) {
        try {
            JSONObject wr = new JSONObject(weatherDataJson);

            if (wr==null)
                Log.d(TAG, "fail");

            setWeatherJson(wr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setWeatherJson(JSONObject weatherRoot) {
        try {
            // The locality is set before "hourly" is read. A missing "hourly" array throws before
            // clear(), so the old events stay and only the location changes.
            if (weatherRoot.has("locality")) {
                mWeatherLocation = weatherRoot.getString("locality");
                mWeatherLocation = mWeatherLocation.toUpperCase();
            }
            JSONArray eventsArray = weatherRoot.getJSONArray("hourly");

            mWeatherEvents.clear();
            long currentTime = System.currentTimeMillis();
            if (weatherRoot.has("forced_time")) {
                // The forced time arrives in seconds. It is stored in milliseconds so that
                // WatchFaceView.onDraw uses the same clock.
                currentTime = weatherRoot.getLong("forced_time")*1000;
                mSettings.setLong("forced_time", currentTime);
            }

            //Set the times for the incoming weather events.
            long lastFullHour = currentTime - (currentTime % (1000 * 3600));

            for (int i = 0; i < eventsArray.length(); ++i) {
                JSONObject evt = eventsArray.getJSONObject(i);
                WeatherEvent we = new WeatherEvent(evt);
                if (we.getTime() == 0) {
                    we.setTime(i * 3600 * 1000L + lastFullHour);
                }
                mWeatherEvents.add(we);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse weather events: " + e.getMessage());
        }
    }
}
