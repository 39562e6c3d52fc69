/*
 * Runs a canvas watch face whose Engine draws a WatchFace view chosen from Defs.Views.VIEW_CARUSEL
 * by mCurrentView, which taps and flings advance. A GoogleApiClient for the Wearable API receives
 * calendar, weather and settings data items from a connected node. onDataChanged applies them to
 * the live engine and stores them in Settings, from where loadPersistentData restores them when
 * the engine is created. Engine callbacks post analytics events that each onDraw turns into JSON
 * records, and ping sends them with session info as a /ping message from a background thread,
 * clearing them only after a successful send. onCreateEngine must set up the client, settings and
 * analytics before the Engine's callbacks use them.
 */
package fi.gallaren.watcherwear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import fi.gallaren.watchercommon.CalendarEventsData;
import fi.gallaren.watchercommon.Defs;
import fi.gallaren.watchercommon.Log;
import fi.gallaren.watchercommon.Settings;
import fi.gallaren.watchercommon.WatchFace;

import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WatcherWatchFace extends CanvasWatchFaceService implements
        DataApi.DataListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, fi.gallaren.watchercommon.ViewListener
{

    static final String DEBUG_TAG = "WatchFace";

    /**
     * Each data item path below is paired with a key; the key names the JSON string inside the
     * item's DataMap and is reused as the Settings key it is persisted under.
     */
    private static final String JSON_CALENDAR_KEY = "fi.gallaren.watcher.calendar";
    private static final String JSON_CALENDAR_PATH = "/calendar";

    private static final String JSON_WEATHER_KEY = "fi.gallaren.watcher.weather";
    private static final String JSON_WEATHER_PATH = "/weather";

    private static final String JSON_SETTINGS_KEY = "fi.gallaren.watcher.settings";
    private static final String JSON_SETTINGS_PATH = "/settings";

    private static final String JSON_LOCALE_KEY = "fi.gallaren.watcher.locale";
    private static final String JSON_LOCALE_PATH = "/locale";

    /**
     * Update rate in milliseconds for interactive mode.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);
    /**
     * Replaced on each onCreateEngine and disconnected in onDestroy.
     */
    private GoogleApiClient mApiClient;

    /**
     * The engine most recently created; data updates, view changes and ping reach the drawing
     * state through it.
     */
    private Engine mEngine;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(DEBUG_TAG, "" + intent.toString());
            if (Intent.ACTION_PROVIDER_CHANGED.equals(
                    intent.getAction())) {
            }
        }
    };
    Settings mSettings;
    /**
     * Index into Defs.Views.VIEW_CARUSEL, kept in 0..length-1 by onRequestViewChange and read by
     * onDraw.
     */
    private int mCurrentView = 0;

    protected Context getContext() {
        return this;
    }

    /**
     * await() blocks until the node list arrives, which is why ping calls this from its own
     * thread.
     */
    private Collection<String> getNodes() {
        HashSet<String> results = new HashSet<String>();

        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mApiClient).await();

        for (Node node : nodes.getNodes()) {
            results.add(node.getId());
            // The break keeps at most one node, so a ping goes to a single node; with none
            // connected the set is empty, nothing is sent and the events stay queued.
            break;
        }
        return results;
    }

    /**
     * text.getBytes() uses the platform default charset, and the result callback runs after this
     * method has returned.
     */
    private void sendNotifyMessage(String node, String text) {

        // On success the events that this ping carried are cleared. On failure the events stay and
        // go out again with the next ping.
        Wearable.MessageApi.sendMessage(mApiClient, node, "/ping", text.getBytes()).setResultCallback(

                new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(final MessageApi.SendMessageResult sendMessageResult) {
                        Log.d(DEBUG_TAG, "Got " + sendMessageResult.getStatus());
                        if (!sendMessageResult.getStatus().isSuccess()) {
                            Log.e(DEBUG_TAG, "Failed to send message with status code: "
                                    + sendMessageResult.getStatus().getStatusCode());
                        } else {
                            //events delivered, clear them
                            mWatchAnalytics.resetEvents();
                        }
                    }
                }

        );

    }

    /**
     * Written by ping before it starts the send thread; the thread reads this field when it runs.
     */
    String mAnalyticsJsonData;

    private void ping() {
        try {


            // Session info is built once and then reused, so version, device, RoundFace and
            // visible weather points are the values from the first build.
            if (mSessionInfoJson == null) {
                mSessionInfoJson = new JSONObject();
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                mSessionInfoJson.put("Version", version);
                mSessionInfoJson.put("Device", Settings.getDeviceModel());
                mSessionInfoJson.put("RoundFace", this.mSettings.getBoolean("RoundFace", true));

                JSONObject weather = new JSONObject();
                // Reads through mEngine, so ping needs an engine already assigned by
                // onCreateEngine.
                int visibleItems = mEngine.mWatchFace.mWeatherLayer.getVisibleDataPoints();
                weather.put("visible", visibleItems);
                mSessionInfoJson.put("Weather", weather);
            }

            // Also records how many events this message carries, for a later resetEvents.
            mAnalyticsJsonData = mWatchAnalytics.getEvents(mSessionInfoJson);

        } catch (Exception e) {
            e.printStackTrace();
            // A failure such as missing package info or a JSON error in the session info skips the
            // send; the events remain for the next ping.
            return;//dont send if error
        }

        // Runs on its own thread because getNodes blocks on await().
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final Collection<String> nodes = getNodes();
                    for (String node : nodes) {
                        Log.d(DEBUG_TAG, "ping " + node);
                        sendNotifyMessage(node, mAnalyticsJsonData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    @Override
    public void onDestroy() {
        mApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Order matters: Engine.onCreate calls loadPersistentData and ping, which use mSettings,
     * mWatchAnalytics and mEngine, so all of them are set before the engine is returned.
     */
    @Override
    public Engine onCreateEngine() {
        initGoogleApiClient();
        mSettings = new Settings(getContext());
        mWatchAnalytics = new WatchAnalytics();
        mEngine = new Engine();
        return mEngine;
    }

    private void initGoogleApiClient() {
        // An earlier engine's client is let go, with its data listener, before it is replaced.
        if (mApiClient != null)
            mApiClient.disconnect();
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .build();


        // connect() is asynchronous; onConnected follows once the link is up.
        if (mApiClient != null && !(mApiClient.isConnected() || mApiClient.isConnecting()))
            mApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The data listener is added only once connected, so data items arrive only after
        // onConnected.
        Wearable.DataApi.addListener(mApiClient, this);
        Log.d(DEBUG_TAG, "onConnected " + bundle);
        // Each connection sends a ping carrying the events queued so far.
        ping();
    }


    @Override
    public void onConnectionSuspended(int i) {
        Log.d(DEBUG_TAG, "suspended " + i);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Only TYPE_CHANGED items are handled; deletions are ignored.
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                Log.d(DEBUG_TAG, "data:" + item.getUri().getPath());
                Log.d(DEBUG_TAG, "map:" + dataMap.toString());
                // Without an engine the rest of the buffer is skipped, so these updates are
                // neither applied nor persisted.
                if (mEngine == null)
                    return;

                // compareTo returning 0 means an exact path match; each branch updates the live
                // engine and stores the same string in Settings for loadPersistentData.
                if (item.getUri().getPath().compareTo(JSON_CALENDAR_PATH) == 0) {
                    mEngine.mCalendarEventsData.setEventsJson(dataMap.getString(JSON_CALENDAR_KEY));
                    mSettings.setString(JSON_CALENDAR_KEY, dataMap.getString(JSON_CALENDAR_KEY));
                } else if (item.getUri().getPath().compareTo(JSON_WEATHER_PATH) == 0) {
                    mEngine.mWatchFace.mWeatherLayer.setWeatherJson(dataMap.getString(JSON_WEATHER_KEY));
                    mSettings.setString(JSON_WEATHER_KEY, dataMap.getString(JSON_WEATHER_KEY));
                } else if (item.getUri().getPath().compareTo(JSON_SETTINGS_PATH) == 0) {
                    // TempUnit takes effect immediately, while ClockType and
                    // NextEventMaxTimeDeltaHours are only stored here. DataMap.getInt gives 0 for
                    // a missing key.
                    mEngine.mWatchFace.mWeatherLayer.setTempUnit(dataMap.getInt("TempUnit"));
                    mSettings.setInt("TempUnit", dataMap.getInt("TempUnit"));
                    mSettings.setInt("ClockType", dataMap.getInt("ClockType"));
                    mSettings.setInt("NextEventMaxTimeDeltaHours", dataMap.getInt("NextEventMaxTimeDeltaHours"));
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {

            }
        }
    }

    /**
     * Called from Engine.onCreate; an empty string is passed for a key that has never been stored.
     */
    public void loadPersistentData() {
        mEngine.mCalendarEventsData.setEventsJson(
                mSettings.getString(JSON_CALENDAR_KEY, "")
        );
        mEngine.mWatchFace.mWeatherLayer.setWeatherJson(
                mSettings.getString(JSON_WEATHER_KEY, "")
        );
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(DEBUG_TAG, "Connection failed");
    }

    /**
     * Drawing state for one watch face surface: calendar data, the WatchFace renderer and the
     * touch overlay, which the outer service reaches through mEngine.
     */
    private class Engine extends CanvasWatchFaceService.Engine {
        /**
         * Whether the display supports fewer bits for each color in ambient mode.
         */
        boolean mLowBitAmbient;
        /* package */ CalendarEventsData mCalendarEventsData = new CalendarEventsData();
        /* package */ WatchFace mWatchFace = new WatchFace();
        /* package */ OverlayView mOverlayView;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Tap events must be accepted for onTapCommand to be called; the system time is hidden
            // because the face draws its own.
            setWatchFaceStyle(new WatchFaceStyle.Builder(WatcherWatchFace.this)
                            .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                            .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                            .setShowSystemUiTime(false)
                            .setHotwordIndicatorGravity(Gravity.TOP | Gravity.LEFT)
                            .setStatusBarGravity(Gravity.CENTER)
                            .setAcceptsTapEvents(true)
                            .build()
            );
            mWatchFace.init(getContext());
            // The overlay window is added at once, and its long press and fling reach this
            // service's onSetInteractiveMode and onRequestViewChange.
            mOverlayView = new OverlayView(getContext(), WatcherWatchFace.this);
            // Restores the last stored calendar and weather JSON so the face has data before the
            // phone sends new items.
            loadPersistentData();
            ping();
        }

        /**
         * Position where the latest touch started.
         */
        int tapPosX = 0;
        int tapPosY = 0;

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            switch (tapType) {
                // A touch start draws a glow at that point and redraws straight away.
                case TAP_TYPE_TOUCH:
                    // The user has started touching the screen.
                    tapPosX = x;
                    tapPosY = y;
                    mWatchFace.startGlow(x,y);
                    mEngine.invalidate();
                    break;
            }

            // A tap within the central area switches to the next view.
            if (tapType == TAP_TYPE_TAP && x<290 && x>=30 && y<290 && y>=30) {
                WatcherWatchFace.this.onRequestViewChange();
            }

        }

        @Override
        public void onDestroy() {
            // Drops pending ticks so the handler does not invalidate an engine being destroyed.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Defaults to false when the property is absent; read in onAmbientModeChanged.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            Log.d(DEBUG_TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
        }

        /**
         * Starts at 0, so the first tick always pings.
         */
        private long mLastTimeTick = 0;

        @Override
        public void onTimeTick() {
            super.onTimeTick();

            invalidate();

            long time = System.currentTimeMillis();
            // Pings at most once per 10 minutes; a gap of exactly 600000 ms does not yet trigger
            // one.
            if (time - mLastTimeTick > 600000) { //10 min
                mLastTimeTick = time;
                ping();
            }

        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Mute state is only logged; the redraw does not depend on it.
            boolean inMuteMode = (interruptionFilter == android.support.wearable.watchface.WatchFaceService.INTERRUPTION_FILTER_NONE);
            Log.d(DEBUG_TAG, "Interruption filter: " + inMuteMode);

            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            Log.d(DEBUG_TAG, "Ambient mode: " + inAmbientMode);

            // With low-bit ambient the first setViewMode flag follows interactivity and turns off
            // in ambient; otherwise it stays true.
            if (mLowBitAmbient) {
                mWatchFace.setViewMode(!inAmbientMode, inAmbientMode, mLowBitAmbient);

            } else {
                mWatchFace.setViewMode(true, inAmbientMode, mLowBitAmbient);
            }
            // Leaving ambient is recorded as a screen-on event.
            if (inAmbientMode) {
                mWatchAnalytics.postTrackWatchFaceEvent(WatchAnalytics
                        .WATCH_EVENT_AMBIENT, mCurrentView);
            } else {
                mWatchAnalytics.postTrackWatchFaceEvent(WatchAnalytics
                        .WATCH_EVENT_SCREEN_ON, mCurrentView);
            }

            invalidate(); //call onDraw
            // Starts the per-second ticks when leaving ambient and stops them when entering it.
            updateTimer();
        }

        /**
         * Bottom system inset from onApplyWindowInsets, handed to the WatchFace on each draw.
         */
        int mChinSize = 0;

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            // Chin size, interactive mode and calendar data are pushed into the WatchFace on every
            // frame, so changes made elsewhere show on the next draw.
            mWatchFace.setChinSize(mChinSize);
            mWatchFace.setInteractiveMode(mInteractiveMode);

            mWatchFace.mCalendarEventsLayer.setEventsData(mCalendarEventsData);

            // The current view index picks the VIEW_CARUSEL entry to render, with the current
            // time.
            mWatchFace.update(Defs.Views.VIEW_CARUSEL[mCurrentView], new GregorianCalendar());

            boolean redrawRequested = mWatchFace.draw(canvas, bounds, null);
            // A true result requests another frame at once, which continues while draw keeps
            // returning true.
            if (redrawRequested) {
                invalidate();
            }
            // Pending analytics events become JSON records here, after drawing, with the calendar
            // layer supplying the next-event values; events posted while no frame is drawn stay
            // queued.
            mWatchAnalytics.processPendingEvents(mWatchFace.mCalendarEventsLayer);
        }

        boolean mIsRound = false;

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            mIsRound = insets.isRound();
            mChinSize = insets.getSystemWindowInsetBottom();

            Log.d(DEBUG_TAG, "onApplyWindowInsets " + mIsRound);

            // Persists shape and chin size in Settings.
            mSettings.setWearableInfo(mIsRound, mChinSize);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            Log.d(DEBUG_TAG, "Visible: " + visible);
            // Shares mInteractiveMode with onSetInteractiveMode; becoming visible turns
            // interactive mode back on after a long press turned it off.
            mInteractiveMode = visible;
            if (visible) {
                mWatchAnalytics.postTrackWatchFaceEvent(WatchAnalytics
                        .WATCH_EVENT_SCREEN_ON, mCurrentView);
            } else {
                mWatchAnalytics.postTrackWatchFaceEvent(WatchAnalytics
                        .WATCH_EVENT_SCREEN_OFF, mCurrentView);
            }
            invalidate();
            updateTimer();
        }

        /**
         * Removing first keeps at most one MSG_UPDATE_TIME chain alive; the first tick is sent at
         * once.
         */
        private void updateTimer() {
            Log.d(DEBUG_TAG, "updateTimer");
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            // Per-second updates run only while visible and not ambient; ambient redraws come from
            // onTimeTick.
            return isVisible() && !isInAmbientMode();
        }

        static final int MSG_UPDATE_TIME = 0;

        /**
         * Each tick redraws and reschedules itself to the next whole second: at 12,345,678 ms the
         * delay is 1000 - 678 = 322 ms, so the next tick lands at 12,346,000 ms. Built without a
         * Looper argument, it uses the looper of the thread that constructs the engine.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        Log.v(DEBUG_TAG, "updating time");
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Called by a central tap in the engine and by a fling on the overlay. It advances
     * mCurrentView and wraps: with a carousel of 3 views, index 2 becomes 3 and is reset to 0. The
     * TAPPED event records the new index, and the redraw shows it.
     */
    @Override
    public void onRequestViewChange() {

        // visVals is only logged.
        int visVals = mEngine.mWatchFace.mWeatherLayer.getVisibleDataPoints();
        Log.d(DEBUG_TAG, "vis " + visVals);
        mCurrentView += 1;
        if (mCurrentView >= Defs.Views.VIEW_CARUSEL.length) {
            mCurrentView = 0;
        }
        mWatchAnalytics.postTrackWatchFaceEvent(WatchAnalytics
                .WATCH_EVENT_TAPPED, mCurrentView);
        if (mEngine != null)
            mEngine.invalidate();
        Log.d(DEBUG_TAG, "View " + mCurrentView);
    }

    //WATCH ANALYTICS
    WatchAnalytics mWatchAnalytics;

    //Session info
    JSONObject mSessionInfoJson = null;

    /**
     * Starts true; written by onVisibilityChanged and onSetInteractiveMode and read by onDraw.
     */
    private boolean mInteractiveMode = true;
    /**
     * Triggers no redraw, so the change shows on the next frame.
     */
    public void onSetInteractiveMode(boolean interactive)
    {
        mInteractiveMode = interactive;
    }
}
