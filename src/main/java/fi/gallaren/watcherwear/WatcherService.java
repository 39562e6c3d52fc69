/*
 * Runs on the phone and keeps a paired watch supplied with calendar, weather, locale and settings
 * data, pushed as Wearable data items. Calendars are read on a separate thread, and the result
 * comes back through MessageHandler on the main thread. setCalendarJson then stores it and pushes
 * calendar, weather and locale together. onCreate sets up settings, analytics, the API client and
 * the first calendar read, and schedules WeatherUpdater on a repeating alarm. "/ping" messages
 * from the watch record the ping time, feed analytics and survey notifications, save watch
 * details, and trigger a full resync on the first ping.
 */
package fi.gallaren.watcherwear;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import fi.gallaren.watchercommon.AnalyticsHandler;
import fi.gallaren.watchercommon.Console;
import fi.gallaren.watchercommon.Defs;
import fi.gallaren.watchercommon.Log;
import fi.gallaren.watchercommon.Notificator;
import fi.gallaren.watchercommon.Settings;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

public class WatcherService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks, MessageApi.MessageListener {
	private static final String TAG = "SERVICE";

	public AnalyticsHandler mAnalyticsHandler;
	/**
	 * Parses the event text carried by each ping and keeps a session describing the watch (shape,
	 * version, model).
	 */
	public WatchAnalyticsFeeder mWatchAnalyticsFeeder = new WatchAnalyticsFeeder();
	
	public Notificator mNotificator;
	
    /**
     * Each path/key pair names one data item and the map key holding its JSON string.
     */
    private static final String JSON_CALENDAR_PATH = "/calendar";
    private static final String JSON_CALENDAR_KEY = "fi.gallaren.watcher.calendar";

    private static final String JSON_WEATHER_PATH = "/weather";
    private static final String JSON_WEATHER_KEY  = "fi.gallaren.watcher.weather";

    private static final String JSON_LOCALE_PATH = "/locale";
    private static final String JSON_LOCALE_KEY  = "fi.gallaren.watcher.locale";
    
    private static final String JSON_SETTINGS_PATH = "/settings";
    private static final String JSON_SETTINGS_KEY = "fi.gallaren.watcher.settings";

    private GoogleApiClient mApiClient;
    /**
     * Starts as an empty event list, so a calendar push made before the first read still sends a
     * well-formed list.
     */
    private String mCalendarJson = "{\"events\":[]}";
    private String mLocaleJson = "";
    /**
     * Counts pings since this service instance was created; only the first one triggers the resync
     * in onMessageReceived.
     */
    private int mPingCount = 0;
    
	public Settings mSettings;
	/**
	 * Created while the service object is built, so it uses that thread's looper and runs calendar
	 * results on the main thread.
	 */
	MessageHandler mMessageHandler = new MessageHandler();
	
    public class MessageHandler extends Handler
    {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		if (msg != null && msg.getData() != null) {
    			// The message bundle must carry "calendar_json"; the value is kept in memory,
    			// pushed to the watch and saved in settings.
    			String calendarJson = msg.getData().get("calendar_json").toString();

    			setCalendarJson(calendarJson);
    			mSettings.setString("calendar_json", calendarJson);
    		}
    	}
    }

    
    /**
     * Looper.prepare lets the reader use a Handler or looper-bound callbacks on this thread, and
     * Looper.loop then keeps the thread alive to serve them.
     */
    public class ReaderRunnable implements Runnable
    {
    	Context mContext;
    	
    	public ReaderRunnable(Context c) {
    		mContext = c;
    	}
    	
		@Override
		public void run() {
	    	Looper.prepare();
	    	CalendarReader reader = new CalendarReader(mContext, mMessageHandler, WatcherService.this);
	    	reader.readCalendars();
	    	Looper.loop();
		}
    }
    
	/**
	 * Each call starts a fresh thread, so overlapping calls read calendars in parallel.
	 */
	public void readCalendar()
	{
    	Thread t = new Thread(new ReaderRunnable(this));
    	t.start();		
	}
	
    public class LocalBinder extends Binder {
        public WatcherService getService() {
            return WatcherService.this;
        }
    }
    
    /**
     * Synchronized with setCalendarJson so a reader sees a fully stored value.
     */
    private synchronized String getCalendarJson()
    {
    	return mCalendarJson;
    }

    /**
     * Shares the service lock, so a weather push cannot run in the middle of setCalendarJson's
     * pushes.
     */
    public synchronized void refreshWeather()
    {
    	syncWeatherData();
    }
    
    /**
     * Holds the lock for the whole store-and-push sequence, including both short sleeps; any
     * exception ends the method silently.
     */
    public synchronized void setCalendarJson(String json)
    {
    	try {
    		Thread.sleep(10);
    		mCalendarJson = json;

    		Log.d(TAG, "Got json: " + json);
    		
    		syncCalendarData();
    		syncWeatherData();
    		syncLocaleData();
    		
    		Thread.sleep(10);        	
        } catch (Exception e) {
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand " + intent + " " + flags + " " + startId);

		// START_STICKY restarts can deliver a null intent. Only the first matching action or extra
		// is handled.
		if (intent != null) {
			if ("ReadCalendar".equals(intent.getAction())) {
				readCalendar();
			} else if (intent.hasExtra("weather_json")) {
				String weatherJson = intent.getStringExtra("weather_json");
				Log.d(TAG, "weather: " + weatherJson);
				// The push sends the weather stored in settings under "weather_json", not this
				// extra.
				syncWeatherData();
			} else if (intent.hasExtra("locale_json")) {
				String localeJson = intent.getStringExtra("locale_json");
				Log.d(TAG, "locale: " + localeJson);
				mLocaleJson = localeJson;
				mSettings.setString("locale_json", localeJson);
				syncLocaleData();
			} else if (intent.hasExtra("settings_updated")) {
				Log.d(TAG, "settings updated " + intent);
				syncSettings();
			}
		}
		super.onStartCommand(intent, flags, startId);

        return START_STICKY;		
	}
	
	@Override
	public void onCreate() 
	{
		Log.d(TAG, "Created 1");
		
		// Settings and the API client are created before readCalendar because the reader's result
		// path uses both.
		mSettings = new Settings(this);
		mAnalyticsHandler = new AnalyticsHandler();
		mAnalyticsHandler.setContext(this);

		mNotificator = new Notificator(this);
		
		Log.d(TAG, "Init googleApiClient 1");
        initGoogleApiClient();

        Log.d(TAG, "Read calendar 1");
        readCalendar();
        
        // The first alarm fires two seconds from now.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 2);
        
        Intent intent = new Intent(this, WeatherUpdater.class);
        // With request code 0 and no flags, a later onCreate gets the same PendingIntent, so
        // setRepeating replaces the earlier alarm rather than adding a second.
        PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);

        AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Start every 60 seconds
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 60 * 1000, pintent);
	}

    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy");
        mApiClient.disconnect();
        super.onDestroy();
    }

    private void initGoogleApiClient() {
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .build();

        // connect() is asynchronous; onConnected registers the listener again once the connection
        // is up.
        mApiClient.connect();

        // Removing before adding prevents the same listener being registered twice.
        Wearable.MessageApi.removeListener( mApiClient, this );
        Wearable.MessageApi.addListener( mApiClient, this );        
    }

    private void syncCalendarData()
    {
    	Log.d(TAG, "sync c: " + mCalendarJson);
    	
		if (mCalendarJson != null) {
			PutDataMapRequest putDataMapReq = PutDataMapRequest.create(JSON_CALENDAR_PATH);
	        putDataMapReq.getDataMap().putString(JSON_CALENDAR_KEY, mCalendarJson);
	        // The timestamp makes every push differ, so the Data API treats it as a change even
	        // when the JSON is unchanged.
	        putDataMapReq.getDataMap().putLong("time", new Date().getTime());
	        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
	        Wearable.DataApi.putDataItem(mApiClient, putDataReq);
		}
    }

    private void syncWeatherData()
    {
    	// Weather comes from settings, not a field; with nothing stored, nothing is pushed.
    	String weatherJson = mSettings.getString("weather_json", "");
    	Log.d(TAG, "sync w: " + weatherJson);
    	
		if (!weatherJson.isEmpty()) {
			PutDataMapRequest putDataMapReq = PutDataMapRequest.create(JSON_WEATHER_PATH);
	        putDataMapReq.getDataMap().putString(JSON_WEATHER_KEY, weatherJson);
	        putDataMapReq.getDataMap().putLong("time", new Date().getTime());
	        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
	        Wearable.DataApi.putDataItem(mApiClient, putDataReq);
		}
    }
    
    private void syncLocaleData()
    {
    	Log.d(TAG, "sync l: " + mLocaleJson);
    	
		if (mLocaleJson != null) {
			PutDataMapRequest putDataMapReq = PutDataMapRequest.create(JSON_LOCALE_PATH);
	        putDataMapReq.getDataMap().putString(JSON_LOCALE_KEY, mLocaleJson);
	        putDataMapReq.getDataMap().putLong("time", new Date().getTime());
	        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
	        Wearable.DataApi.putDataItem(mApiClient, putDataReq);
		}
    }
    
    /**
     * Missing settings fall back to defaults, e.g. with nothing stored NextEventMaxTimeDeltaHours
     * is sent as 12.
     */
    private void syncSettings()
    {
    	PutDataMapRequest putDataMapReq = PutDataMapRequest.create(JSON_SETTINGS_PATH);
    	putDataMapReq.getDataMap().putInt("TempUnit", mSettings.getInt("TempUnit", Defs.TEMP_CELCIUS));
    	putDataMapReq.getDataMap().putInt("ClockType", mSettings.getInt("ClockType", 0));
    	putDataMapReq.getDataMap().putLong("time", new Date().getTime());
    	putDataMapReq.getDataMap().putInt("NextEventMaxTimeDeltaHours", mSettings.getInt("NextEventMaxTimeDeltaHours", 12));
    	
    	PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        Wearable.DataApi.putDataItem(mApiClient, putDataReq);
    }
    
    private void sendMessage( final String path, final String text ) {
    	Log.d(TAG, "sendMessage :" + path + " : " + text);
    	
    	// Runs on its own thread because await() blocks until each node lookup and send completes.
    	new Thread( new Runnable() {
    			public void run() {
    				NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes( mApiClient ).await();
    				
    				for (Node node : nodes.getNodes()) {
    					Wearable.MessageApi.sendMessage( mApiClient, node.getId(), path, text.getBytes() ).await();
    				}
    			}
    		}
    	).start();
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    	Log.d(TAG, "received: " + messageEvent.getPath());
    	
    	// Only "/ping" is handled; its time is what WeatherUpdater checks to decide whether
    	// weather updates continue.
    	if (messageEvent.getPath().equals("/ping")) {
    		long pingTime = System.currentTimeMillis();
    		mSettings.setLong("PingTime", pingTime);
    		
        	String data = new String(messageEvent.getData());
        	Log.d(TAG, data);
        	
        	Console.addLine(data);
        	
        	// The watch event count accumulates across pings and service restarts through
        	// settings.
        	int numEvents = mSettings.getInt("NumWatchEvents", 0);
        	numEvents += mWatchAnalyticsFeeder.parseWatchEvents(data);
        	mSettings.setInt("NumWatchEvents", numEvents);

        	if (numEvents > Defs.Notification.SCREEN_ON_COUNT_FOR_SURVEY) {
        		DateTime dt = new DateTime();
        		int hour = dt.hourOfDay().get();
        		
        		// Surveys appear only from 09:00 to 22:59. Survey 1 comes first; because of the
        		// else-if, survey 2 can appear only on a later ping, so a count over both
        		// thresholds shows just survey 1 on that ping.
        		if (hour >= 9 && hour < 23) {
	            	if (!mSettings.getBoolean("SURVEY_1", false)) {
	            		mNotificator.notifyQuestionaire(Defs.Notification.SURVEY_TITLE_1,
	            				Defs.Notification.SURVEY_1);
	            		mSettings.setBoolean("SURVEY_1", true);
	            	} else if (numEvents > Defs.Notification.SCREEN_ON_COUNT_FOR_SURVEY_2) {
	            		if (!mSettings.getBoolean("SURVEY_2", false)) {
		            		mNotificator.notifyQuestionaire(Defs.Notification.SURVEY_TITLE_2,
		            				Defs.Notification.SURVEY_2);
		            		mSettings.setBoolean("SURVEY_2", true);
	            		}        		
	            	}
        		}
        	}
        	
        	mWatchAnalyticsFeeder.flushEvents(mAnalyticsHandler);
        	// The session's shape, version and model are saved for later use. The round-face flag
        	// is then forced to false for one named model.
        	if (mWatchAnalyticsFeeder.getSession() != null) {
	        	boolean roundFace = mWatchAnalyticsFeeder.getSession().roundFace;

	        	mSettings.setBoolean("RoundFace", roundFace);
	        	mSettings.setString("WearableVersion", mWatchAnalyticsFeeder.getSession().version);
	        	mSettings.setString("WatchModel", mWatchAnalyticsFeeder.getSession().device);
	        	
	        	if (mWatchAnalyticsFeeder.getSession().device.equalsIgnoreCase("Sony SmartWatch 3")) {
	        		mSettings.setBoolean("RoundFace", false);
	        	}        	
        	}
        	
        	// The first ping after creation pushes weather, calendar and settings; locale is not
        	// part of this resync.
        	if (mPingCount == 0) {
               syncWeatherData();
               syncCalendarData();
               syncSettings();
            }
        	
        	++mPingCount;  		
    	}
    }
    
    @Override
    public void onConnected(Bundle bundle) {
    	Log.d(TAG, "Connected " + bundle);

        // Listeners are dropped on suspension, so each connection re-adds one and then pushes all
        // four data kinds.
        Wearable.MessageApi.removeListener( mApiClient, this );
        Wearable.MessageApi.addListener( mApiClient, this );

        syncCalendarData();
        syncWeatherData();
        Localizer.syncLocale(this);
        syncSettings();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    	Log.d(TAG, "Connection suspended " + cause);    	
        Wearable.MessageApi.removeListener( mApiClient, this );
    }

}
