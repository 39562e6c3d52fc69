/*
 * Decides when to download a forecast, fetches it, and caches and forwards the result. keepAlive
 * is the driver: it picks a RequestReason from movement, missing or stale data, or the
 * location-enabled flag set by onLocationEnabled, then applies a cooldown, a 12-hour request cap
 * and a stuck-request safeguard before calling fetchWeatherData. That method resolves a GPS or IP
 * location and issues the forecast GET with this object as listener; onRequestFinished parses the
 * reply through WeatherParser, adds location type and locality, saves LatestRequest under
 * "weather_request" and starts the service with the trimmed weather. mRequesting is static, so one
 * in-flight request is shared by every instance.
 */
package fi.gallaren.watchercommon;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.io.Serializable;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherReader implements NetworkRequestListener, LocationChangeListener {
    Context  mContext;
    Class    mServiceClass;
    Settings mSettings;
    LocationReader mLocationReader;

    /**
     * Fallback location source used by fetchWeatherData when the LocationReader has no fix.
     */
    IpLocation mIpLocation = new IpLocation();

    /**
     * Snapshot of the last request; its request and update times drive keepAlive's cooldown and
     * staleness checks.
     */
    LatestRequest mLatestRequest;

    public enum ResultType implements Serializable
    {
        NONE,
        OK,
        BAD_DATA,
        FAILED_BROKEN;
        public String getStatus()
        {
            return this.name();
        }
    }

    enum RequestReason
    {
        NONE,
        NO_DATA,
        OLD_DATA,
        LOCATION_CHANGED,
        LOCATION_ENABLED,
        REFRESH
    }

    public enum LocationType
    {
        LOCATION_UNKNOWN,
        LOCATION_GPS,
        LOCATION_IP
    }
    LocationType mLocationType = LocationType.LOCATION_UNKNOWN;

    /**
     * Set when a fetch starts and cleared on every exit path of fetchWeatherData and
     * onRequestFinished; keepAlive clears it itself after more than ten consecutive calls while it
     * stays set.
     */
    static boolean mRequesting = false;
    static int mRequestingCount = 0;
	private static int mRequestSkipper = 0;

    /**
     * Send times of forecast requests in call order, used by keepAlive for the 12-hour cap and
     * trimmed there to the newest 30.
     */
    Vector<Long> mRequestTimeStamps = new Vector<>();

    public long mLastKeepAliveTime = 0;
    /**
     * 1 after onLocationEnabled until the next keepAlive or finished request resets it to 0.
     */
    int mLocationStateChanged = 0;

    String mLastTriedUrl = "";
    RequestReason mLastRequestReason = RequestReason.NONE;

    /**
     * Persistable record of one request; convertToJsonString and the constructor use the same keys
     * so it round-trips through Settings.
     */
    public class LatestRequest
    {
        ResultType mResult = ResultType.NONE;

        long mRequestTime;
        long mUpdateTime;
        JSONObject mWeatherHours;
        Location mLocation = new Location("");

        LatestRequest(String json)
        {
            // An empty string leaves the defaults: result NONE, both times 0, no weather and a
            // location at 0,0.
            if (!json.isEmpty()) {

                try {
                    JSONObject root = new JSONObject(json);

                    double longitude, latitude;
                    longitude = root.getDouble("lon");
                    latitude = root.getDouble("lat");

                    mLocation.setLongitude(longitude);
                    mLocation.setLatitude(latitude);

                    mRequestTime = root.getLong("request_time");
                    mUpdateTime = root.getLong("update_time");

                    // Any other string leaves mResult at NONE.
                    String res = root.getString("result_type");
                    if ("NONE".equals(res))
                        mResult = ResultType.NONE;
                    if ("OK".equals(res))
                        mResult = ResultType.OK;
                    if ("BAD_DATA".equals(res))
                        mResult = ResultType.BAD_DATA;
                    if ("FAILED_BROKEN".equals(res))
                        mResult = ResultType.FAILED_BROKEN;

                    // Reads are sequential, so on a JSONException the fields read before the
                    // failing key keep their parsed values.
                    mWeatherHours = root.getJSONObject("weather");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        String convertToJsonString()
        {
            JSONObject root = new JSONObject();
            try {
                root.put("lon", mLocation.getLongitude());
                root.put("lat", mLocation.getLatitude());
                root.put("request_time", mRequestTime);
                root.put("update_time", mUpdateTime);
                root.put("result_type", mResult);
                // Under org.json a null value removes the key, so a snapshot without weather
                // reloads with mWeatherHours null.
                root.put("weather", mWeatherHours);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return root.toString();
        }
    }

    public WeatherReader(Context context, Class serviceClass)
    {
        mContext = context;
        mServiceClass = serviceClass;

        mSettings = new Settings(context);

        mLocationReader = new LocationReader(context);
        mLocationReader.setLocationChangeListener(this);

        mLastKeepAliveTime = System.currentTimeMillis();

        // Restoring the saved snapshot lets keepAlive judge staleness across restarts instead of
        // always seeing no data.
        mLatestRequest = new LatestRequest(mSettings.getString("weather_request", ""));

        String r = mLatestRequest.convertToJsonString();
        Log.d("WEATHER", "" + r);
    }

    private void fetchWeatherData()
    {
        Log.d("WEATHER", "f " + mRequesting);
        if (!mRequesting) {
            // Stamped before location is resolved, so even a fetch that aborts for lack of
            // location starts keepAlive's cooldown.
            mLatestRequest.mRequestTime = System.currentTimeMillis();

            mRequesting = true;

            Location location = mLocationReader.getLocation();

            try {
            if (mLocationReader.hasValidLocation()) {
                mLocationType = LocationType.LOCATION_GPS;
            }
            else {
                // With no valid fix the reader is recreated and its listener re-registered; a
                // latitude of -1 is taken as no fix, after which a known IP location is used or an
                // IP lookup is started for a later call.
                mLocationReader.close();
                mLocationReader = new LocationReader(mContext);

                mLocationReader.setLocationChangeListener(this);
                location = mLocationReader.getLocation();
                if (location.getLatitude() == -1) {
                    if (mIpLocation.getLocation().getLatitude() != -1) {
                        location = mIpLocation.getLocation();
                        mLocationType = LocationType.LOCATION_IP;
                    }
                    else {
                        mIpLocation.requestLocation();
                    }
                }
                else {
                    mLocationType = LocationType.LOCATION_GPS;
                }
            }
            }
            catch (Exception e) {
                AnalyticsHandler.logError("Weather location: " + e.getMessage());
                Log.e("WEATHER", e.toString());
                // Each early exit must clear mRequesting, otherwise keepAlive blocks new fetches
                // until its safeguard trips.
                mRequesting = false;
                return;
            }

            try {
            // Since && binds tighter than ||, this aborts when both coordinates are -1 or when the
            // location type is still unknown.
            if (location.getLatitude() == -1 &&
                    location.getLongitude() == -1 ||
                    mLocationType == LocationType.LOCATION_UNKNOWN) {
                mRequesting = false;
                return;
            }

            mLatestRequest.mLocation = location;

            NetworkRequest r = new NetworkRequest();
            r.setListener(this);

            // Coordinates are appended as "lat,lon", e.g. latitude 60.1 and longitude 24.9 give
            // FORECAST + "60.1,24.9".
            String url = Defs.Urls.FORECAST;
            url += location.getLatitude();
            url += ",";
            url += location.getLongitude();

            mLastTriedUrl = url;

            // Only requests that reach the GET are recorded, so aborted fetches count toward the
            // cooldown but not the 12-hour cap.
            mRequestTimeStamps.add(mLatestRequest.mRequestTime);

            r.get(url);

            // A record of weather requests
            NetworkRequest statisticsRequest = new NetworkRequest();
            String statisticsUrl = Defs.Urls.WEATHER_STATISTICS;
            statisticsRequest.get(statisticsUrl);

                if (mLocationType == LocationType.LOCATION_GPS) {
                    AnalyticsHandler.logEvent("Weather requested", "GPS");
                } else if (mLocationType == LocationType.LOCATION_IP) {
                    AnalyticsHandler.logEvent("Weather requested", "IP");
                }
                else {
                    AnalyticsHandler.logEvent("Weather requested", "null");
                }

            }
            catch (Exception e) {
                AnalyticsHandler.logEvent("Weather error", e.toString());
                Log.e("WEATHER", "" + e.toString());
                mRequesting = false;
            }

        }

    }

    @Override
    public void onRequestFinished(String data)
    {
        // A finished request consumes a pending location-enabled event whatever the outcome.
        mLocationStateChanged = 0;

        try {
            Console.addLine("Got weather data");

            // Null or replies shorter than 50 characters are marked FAILED_BROKEN without parsing.
            if (data != null && data.length() >= 50) {
                JSONObject trimmedRoot = WeatherParser.parseWeatherData(data);

                // Location type is stored as 1 for GPS, 2 for IP and 0 otherwise.
                switch (mLocationType) {
                    case LOCATION_GPS:
                        trimmedRoot.put("location_type", 1);
                        break;

                    case LOCATION_IP:
                        trimmedRoot.put("location_type", 2);
                        break;

                    default:
                        trimmedRoot.put("location_type", 0);
                        break;
                }

                trimmedRoot.put("locality", mLocationReader.getLocationName(mLatestRequest.mLocation));

                mLatestRequest.mWeatherHours = trimmedRoot;

                // Only this success branch saves the snapshot; failures set mUpdateTime to 0, so
                // the next keepAlive sees NO_DATA, and a non-OK result doubles keepAlive's cap.
                mLatestRequest.mUpdateTime = System.currentTimeMillis();

                AnalyticsHandler.logEvent("Weather received");

                mLatestRequest.mResult = ResultType.OK;

                mSettings.setString("weather_request", mLatestRequest.convertToJsonString());

                sendWeatherData();
            } else {
                mLatestRequest.mUpdateTime = 0;

                AnalyticsHandler.logError("Weather download");

                mLatestRequest.mResult = ResultType.FAILED_BROKEN;
                Console.addLine("Data broken");
                mRequesting = false;
                // This return skips the shared clearing below, so mRequesting is reset here.
                return;
            }
        } catch (JSONException e) {
            mLatestRequest.mResult = ResultType.BAD_DATA;

            AnalyticsHandler.logEvent("Weather error JSON", mLastTriedUrl);

            mLatestRequest.mUpdateTime = 0;
            e.printStackTrace();

            Log.e("WEATHER", "JSON e " + e.toString());
            AnalyticsHandler.logError("Weather JSON " + e.getMessage());

        } catch (Exception e) {

            mLatestRequest.mUpdateTime = 0;
            mLatestRequest.mResult = ResultType.BAD_DATA;

            AnalyticsHandler.logEvent("Weather error", e.getMessage());
            AnalyticsHandler.logError("Weather " + e.getMessage());

            e.printStackTrace();

            Log.e("WEATHER", "e " + e.toString());
        }

        mRequesting = false;

    }

    /**
     * Called only after a successful parse, so mWeatherHours is set; it does nothing without a
     * context or service class.
     */
    private void sendWeatherData()
    {
        if (mContext == null || mServiceClass == null)
            return;

        Intent intent = new Intent(mContext, mServiceClass);

        String ws = mLatestRequest.mWeatherHours.toString();

        // The same string is saved under "weather_json" and passed as the intent extra.
        mSettings.setString("weather_json", ws);

        intent.putExtra("weather_json", mLatestRequest.mWeatherHours.toString());

        mContext.startService(intent);
    }

    public JSONObject getJSONObject()
    {
        // Null until a snapshot with weather is loaded or a request succeeds.
        return mLatestRequest.mWeatherHours;
    }

    /**
     * forcedRefresh skips the cooldown, because it is applied after that check, but not the
     * 12-hour cap.
     */
    public void keepAlive(boolean forcedRefresh)
    {
        final int requestHourCap = 4;

        long currentTimeMs = System.currentTimeMillis();

        long timeSinceLastUpdate = currentTimeMs - mLatestRequest.mUpdateTime;

        Log.d("WEATHER", "keepAlive " + timeSinceLastUpdate + " req:" + mRequesting);

        RequestReason newRequestReason = RequestReason.NONE;

        // Logging only; the same distance is recomputed in the condition below.
        if (mLocationReader.hasValidLocation()) {
            float dist = mLocationReader.getLocation().distanceTo(mLatestRequest.mLocation);
            Log.d("WEATHER", "Distance: " + dist);

            Log.d("WEATHER", "time: " + (currentTimeMs - mLocationReader.getLastLocationTimestamp()));
        }

        // Location has changed
        if (mLocationReader.hasValidLocation() &&
            mLocationReader.getLocation().distanceTo(mLatestRequest.mLocation) > Defs.Weather.MIN_DISTANCE &&
            mLocationReader.getLastLocationTimestamp() > 0 &&
            currentTimeMs - mLocationReader.getLastLocationTimestamp()
                    > Defs.Weather.MIN_TIME_NOT_TRAVELLING)
        {
            Console.addLine("Location changed");
            newRequestReason = RequestReason.LOCATION_CHANGED;
        }
        else {
            // No previous data
            if (mLatestRequest.mUpdateTime == 0 || mLatestRequest.mWeatherHours == null) {
                Console.addLine("No weather data found");
                newRequestReason = RequestReason.NO_DATA;
            }
            // Old data
            else if (timeSinceLastUpdate > Defs.Weather.UPDATE_INTERVAL && !mRequesting) {
                // mRequestSkipper is static and starts at 0, so the first stale call requests, the
                // next four are skipped, and the sixth requests again: one in five stale calls
                // qualifies.
                if (mRequestSkipper % 5 == 0) {
                    mLocationReader.enableNetworkUpdates();
                    mRequestSkipper = 0;

                    newRequestReason = RequestReason.OLD_DATA;
                    Console.addLine("Weather data too old.");
                }
                mRequestSkipper++;
            }
            // Location enabled
            // old data
            else if (mLocationStateChanged == 1 &&
                    timeSinceLastUpdate > Defs.Weather.MIN_UPDATE_TIME_AFTER_ENABLED_LOCATION) {
                newRequestReason = RequestReason.LOCATION_ENABLED;
                Console.addLine("Location enabled");

            }
        }

        // Requesting

        if (mRequesting) {
            // Only logs; the request is suppressed by the mRequesting check at the end.
            if (newRequestReason != RequestReason.NONE) {
                AnalyticsHandler.logEvent("Weather already requested");
                Console.addLine("Weather already requested");
            }
        }

        // Rate limit to 2 minutes

        if (newRequestReason != RequestReason.NONE) {
            // Cooldown is measured from mRequestTime, which fetchWeatherData sets even when it
            // aborts.
            if (currentTimeMs - mLatestRequest.mRequestTime < Defs.Weather.REQUEST_COOL_DOWN) {
                // Don't request
                AnalyticsHandler.logEvent("Weather cooldown");
                Console.addLine("Weather cooldown");
                newRequestReason = RequestReason.NONE;
            }
        }

        // Count requests within the last 12 hours
        int c = 0;
        for (int i = 0; i < mRequestTimeStamps.size(); i++) {
            long t = mRequestTimeStamps.get(i);
            // The window is 12 * 60 * 60 * 1000 = 43,200,000 ms.
            if (currentTimeMs - t < 12 * 60 * 60 * 1000) {
                c++;
            }
        }
        { // consistency check
            int safeCount = 30;
            // Timestamps are appended in order, so removing from index 0 drops the oldest, at most
            // 30 per call.
            while (mRequestTimeStamps.size() > 30 && safeCount > 0) {
                mRequestTimeStamps.remove(0);
                safeCount--;
            }
        }

        // Request maximum per 12 hours
        int cap = requestHourCap;
        // Cap is 4 after an OK result and 8 otherwise; since the test is c > cap, with cap 4 a
        // call is blocked once five or more timestamps fall in the window.
        if (mLatestRequest.mResult != ResultType.OK)
            cap *= 2;

        if (forcedRefresh)
            newRequestReason = RequestReason.REFRESH;

        if (newRequestReason != RequestReason.NONE && c > cap) {
            newRequestReason = RequestReason.NONE;
            AnalyticsHandler.logEvent("Weather capped");
            Console.addLine("Weather capped");
        }

        if (mRequesting) {
            // On the eleventh consecutive call with mRequesting set, the flag is cleared, so the
            // same call can fetch at the end.
            mRequestingCount++;
            // safeguard

            if (mRequestingCount > 10) {
                mRequesting = false;
            }
        } else {
            mRequestingCount = 0;
        }

        if (!mRequesting && newRequestReason != RequestReason.NONE) {
            AnalyticsHandler.logEvent("Request weather", "" + newRequestReason);
            Console.addLine("Request weather " + newRequestReason);
            fetchWeatherData();
        }

        // The location-enabled flag affects only the keepAlive call right after the event.
        mLocationStateChanged = 0;

        mLastKeepAliveTime = System.currentTimeMillis();
    }

    @Override
    public void onLocationEnabled() {
        Log.d("WEATHER", "location enabled");
        // Read by keepAlive to request LOCATION_ENABLED when data is older than
        // MIN_UPDATE_TIME_AFTER_ENABLED_LOCATION.
        mLocationStateChanged = 1;
    }

    @Override
    public void onLocationDisabled() {
        Notificator.getInstance().notifyLocationDisabled();
    }

    @Override
    public void onLocationChanged(Location location) {
    }
}
