/*
 * Started by WatcherService's repeating alarm. On each start it compares now with the last watch
 * ping stored in settings. If the watch pinged recently enough, it calls WeatherReader.keepAlive,
 * passing true only for a "clear" action; otherwise it only logs the skip.
 */
package fi.gallaren.watcherwear;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import fi.gallaren.watchercommon.Defs;
import fi.gallaren.watchercommon.Log;
import fi.gallaren.watchercommon.Settings;
import fi.gallaren.watchercommon.WeatherReader;

public class WeatherUpdater extends Service 
{

	WeatherReader mWeatherReader;
	Settings mSettings;
	
    @Override
    public IBinder onBind(Intent i) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {

    	Log.d("UPDATER", "onCreate " + this);
    	
    	mSettings = new Settings(this);
    	
    	if (mWeatherReader == null) {
    		mWeatherReader = new WeatherReader(this, WatcherService.class);    		
    	}

    }
        
    @Override
    public void onDestroy() {
    	// Dropping the reader lets the next start build a new one.
    	mWeatherReader = null;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("UPDATER", "onStartCommand " + intent);
        long currentTime = System.currentTimeMillis();
        // With no ping recorded, the default is the current time, so the delta is 0 and updates
        // proceed.
        long pingTime = mSettings.getLong("PingTime", currentTime);
        long timeDelta = currentTime - pingTime;
        
        if (timeDelta > Defs.Weather.MAX_USED_TIME_TO_KEEP_ALIVE) { // 2 h no ping
        	// suspend
        	Log.d("UPDATER", "WeatherUpdate skip " + timeDelta);
        } else {
	        // Covers a start where onCreate did not leave a reader, such as after onDestroy
	        // cleared it.
	        if (mWeatherReader == null) {
	    		mWeatherReader = new WeatherReader(this, WatcherService.class);    		
	    	}
	        
	        if (mWeatherReader != null) {
	        	if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("clear")) {
	        		mWeatherReader.keepAlive(true);
	        	} else {
	        		mWeatherReader.keepAlive(false);
	        	}
	        }
        }
        
        return START_STICKY;
	}
	
}
