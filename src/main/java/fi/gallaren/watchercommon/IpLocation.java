/*
 * Finds a rough position through an IP geolocation service. requestLocation starts an asynchronous
 * GET, and onRequestFinished parses the JSON reply into mLocation. getLocation returns that
 * location, or (-1, -1) until a reply has been parsed.
 */
package fi.gallaren.watchercommon;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class IpLocation implements NetworkRequestListener {

	private static final String TAG = "IpLocation";
	private Location mLocation;

	public IpLocation() {
	}

	public void requestLocation() {
		NetworkRequest r = new NetworkRequest();
		r.setListener(this);

		String url = Defs.Urls.IP_LOCATION;
		AnalyticsHandler.logEvent("Requested geoip");
		Log.d(TAG, "Fetching location data.");
		r.get(url);

	}

	@Override
	public void onRequestFinished(String data) {
		Log.d(TAG, "Got data: "  + data);
		try {
			// A failed request delivers an empty string rather than null, so it passes this check,
			// fails JSON parsing and is logged as an error.
			if ( data != null ) {
				AnalyticsHandler.logEvent("Received geoip");
				JSONObject root = new JSONObject(data);
				double lat = 0.0f;
				double lon = 0.0f;

				// Accepts either latitude/longitude or lat/lon keys. If one key of a pair is
				// missing, JSONException is thrown and mLocation is left unchanged.
				if (root.has("latitude")) {
					lat = root.getDouble("latitude");
					lon = root.getDouble("longitude");
				} else {
					lat = root.getDouble("lat");
					lon = root.getDouble("lon");
				}
				mLocation = new Location("ip");
				mLocation.setLatitude(lat);
				mLocation.setLongitude(lon);
			}
		} catch (JSONException e) {
			Log.d(TAG, "e: "  + e.getMessage());
			AnalyticsHandler.logError("geoip");
		}

	}

	public Location getLocation() {
		if ( mLocation == null ) {
			mLocation = new Location("ip");
			mLocation.setLatitude(-1);
			mLocation.setLongitude(-1);
		}
		return mLocation;
	}
}
