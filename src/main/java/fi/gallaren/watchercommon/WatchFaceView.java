/*
 * Shows a live preview of the watch face inside an ordinary view. A Handler loop invalidates the
 * view once per second, aligned to whole seconds, and keeps running while the view is attached to
 * a window. Each onDraw passes the shared calendar data to the face, picks the clock time, updates
 * the face and renders it into an offscreen bitmap. It then puts that bitmap on screen behind a
 * round or rectangular mask. Calendar and weather data are JSON strings read from Settings through
 * updateCalendar and updateWeather; refreshData loads each kind only while it is empty.
 */
package fi.gallaren.watchercommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class WatchFaceView extends View {

    WatchFace mWatchFace = new WatchFace();

    static int updateCount = 0;

    int mCurrentView = 0;

    /**
     * Static, so every instance of this view shares one calendar data set, and a load done by one
     * view is seen by all of them.
     */
    static CalendarEventsData mEvents = new CalendarEventsData();

    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);
    static final int MSG_UPDATE_TIME = 0;

    Settings mSettings;

    final Handler mUpdateTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_UPDATE_TIME:
                    invalidate();
                    long timeMs = System.currentTimeMillis();
                    // The delay lands the next tick on a whole second. For example, timeMs
                    // 12,345,678 leaves a remainder of 678, so the next tick comes 322 ms later.
                    long delayMs = INTERACTIVE_UPDATE_RATE_MS
                            - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                    // The loop ends once the view is off its window; onAttachedToWindow starts it
                    // again.
                    if (isAttachedToWindow())
                        mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                    break;
            }
        }
    };

    private final Paint mMaskPaint = new Paint();
    private final Paint mImagePaint = new Paint();
    Path mMaskPath = null;


    public WatchFaceView(Context context) {
        super(context);
        init(null, 0, context);
    }

    public WatchFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, context);
    }

    public WatchFaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, context);
    }

    /**
     * In edit mode (the layout preview) nothing is set up, so Settings and the timer are never
     * touched and onDraw draws nothing. Otherwise the first timer message starts the redraw loop.
     */
    private void init(AttributeSet attrs, int defStyl, Context context) {
        if (!isInEditMode()) {
            mSettings = new Settings(getContext());
            mWatchFace.init(getContext());

            invalidateTextPaintAndMeasurements();
            updateTimer();
        }
    }

    private void invalidateTextPaintAndMeasurements() {

    }

    public void updateCalendar() {
        // A missing key gives an empty string, which leaves the current events as they are.
        String eventsJson = mSettings.getString("calendar_json", "");
        if (!eventsJson.isEmpty()) {
            Log.d("WatchFaceView", "calendar_json 0");

            mEvents.setEventsJson(eventsJson);
        }
    }

    public void updateWeather() {
        String weatherJson = mSettings.getString("weather_json", "");
        if (!weatherJson.isEmpty()) {
            Log.d("WatchFaceView", "weather_json 0");

            mWatchFace.mWeatherLayer.setWeatherJson(weatherJson);
        }
    }

    public void updateTempUnit() {
        int tempUnit = mSettings.getInt("TempUnit", Defs.TEMP_CELCIUS);
        mWatchFace.mWeatherLayer.setTempUnit(tempUnit);
    }

    /**
     * Data is loaded only when the list is empty, so a list that already has entries is never
     * replaced here.
     */
    public void refreshData() {
        Log.d("Face", "events: "+ mEvents.getEvents().size());
        if (mEvents.getEvents().isEmpty()) {
            updateCalendar();
        }

        Log.d("Face", "weather: "+ mWatchFace.mWeatherLayer.getEvents().size());
        if (mWatchFace.mWeatherLayer.getEvents().isEmpty()) {
            updateWeather();
        }
    }

    public void setCurrentView(int currentView) {
        mCurrentView = currentView;
    }

    private void updateTimer() {
        // Removing any pending tick first means a call from onAttachedToWindow does not start a
        // second, parallel loop.
        mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
        mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateTimer();
    }

    public void resetDebug() {
        // A forced_time of 0 makes onDraw use the real clock. WeatherLayer.setWeatherJson stores a
        // non-zero value when the weather JSON carries forced_time.
        mSettings.setLong("forced_time", 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode()) {
            mWatchFace.mCalendarEventsLayer.setEventsData(mEvents);

            // The forced_time setting is in milliseconds. When it is non-zero it replaces the
            // current time for this frame.
            mWatchFace.setViewMode(true, false, false);
            long forcedTime = mSettings.getLong("forced_time", 0);
            GregorianCalendar cal = new GregorianCalendar();
            if (forcedTime != 0) {
                cal.setTimeInMillis(forcedTime);
            }
            mWatchFace.update(mCurrentView, cal);

            Rect r = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            // A new ARGB_8888 buffer, the size of the canvas, is made for every frame, so the face
            // always matches the current view size.
            Bitmap bgBuffer = Bitmap.createBitmap(
                    r.width(), r.height(), Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bgBuffer);

            mWatchFace.draw(bitmapCanvas, r, this);
            mImagePaint.setFilterBitmap(true);

            // The mask is drawn with CLEAR first, then the face bitmap with DST_OVER. DST_OVER
            // places the face behind what the canvas already holds, so the two draws must stay in
            // this order.
            mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mMaskPaint.setFilterBitmap(true);
            mImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

            if (mSettings.getBoolean("RoundFace", true)) {
                canvas.drawBitmap(SharedBitmaps.getInstance().mBackgroundMaskCircular, 0, 0, mMaskPaint);
            } else {
                canvas.drawBitmap(SharedBitmaps.getInstance().mBackgroundMaskRectangular, 0, 0, mMaskPaint);
            }

            canvas.drawBitmap(bgBuffer, 0, 0, mImagePaint);
        }
    }
}
