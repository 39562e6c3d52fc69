/*
 * Tracks the device location. The constructor seeds mLocation from the last known fix and
 * registers for periodic updates, and each update replaces mLocation and notifies the optional
 * LocationChangeListener. getLocation never returns null: it falls back to a (-1, -1) location
 * that hasValidLocation reports as invalid. enableNetworkUpdates removes the old registration
 * before adding a new one, so repeated calls don't stack listeners, and close unregisters it.
 */
package fi.gallaren.watchercommon;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationReader {

	/**
	 * Holds the wall-clock time at which mLocation was last set, not the fix's own time. It stays
	 * -1 until a fix arrives or getLocation creates the fallback.
	 */
	private long mLastLocationTimestamp = -1;

	private Context mContext;
	private Location mLocation;
	private String mProvider;
	LocationChangeListener mLocationChangeListener = null;

	public LocationReader( Context context ) {
		Log.d("Location", "Create location");
		LocationManager locManager;
		mContext = context;
		mLocation = null;

		locManager =(LocationManager)context.getSystemService(context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// The criteria ask for coarse accuracy and low power with enabledOnly set to false, so the
		// chosen provider may currently be disabled.
		String provider = locManager.getBestProvider(criteria, false);

		mProvider = provider;
		Log.d("Location", "Provider: " + mProvider);

		Location lastLocation = locManager.getLastKnownLocation(mProvider);
		// When a GPS provider exists, its last fix replaces the best provider's fix, even if the
		// GPS fix is null. In the null case the code falls through to the network provider, then
		// the passive one.
		if ( locManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			lastLocation = locManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
		}

		if ( lastLocation == null ) {
			if ( locManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
				lastLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if ( lastLocation == null ) {
				if (locManager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER)) {
					lastLocation = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				}
			}
		}

		if (lastLocation != null ) {
			// Stores a copy, separate from the object the location manager returned.
			mLocation = new Location(lastLocation);
			mLastLocationTimestamp = System.currentTimeMillis();
			Log.d("Location", "Read location");
			AnalyticsHandler.logEvent("Location");
		}
		else {
			mLocation = null;
			AnalyticsHandler.logError("Location init");
		}
		AnalyticsHandler.logEvent("Location started", mProvider );

		enableNetworkUpdates();
	}

	public void close() {
		LocationManager locManager =(LocationManager)mContext.getSystemService(
				mContext.LOCATION_SERVICE);
		locManager.removeUpdates(mNetworkLocationListener);
	}

	private LocationListener mNetworkLocationListener = new InternalLocationListener(LocationManager.NETWORK_PROVIDER);

	class InternalLocationListener implements LocationListener {
		/**
		 * The provider argument is ignored; the same listener serves whichever provider
		 * enableNetworkUpdates registers.
		 */
		InternalLocationListener( String provider) {
		}

		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null ) {
				mLocation = new Location(loc);
				mLastLocationTimestamp = System.currentTimeMillis();
				AnalyticsHandler.logEvent("Location");
				Log.d("Location", "lo:" + mLocation.getLongitude() + " la:" + mLocation.getLatitude());
				Console.addLine("lo:" + mLocation.getLongitude() + " la:" + mLocation.getLatitude());
				// The Geocoder lookup runs on every update before the listener is told, and its
				// result goes only to the console.
				String name = getLocationName(loc);
				Console.addLine("Location: " + name);
				if ( mLocationChangeListener != null ) {
					// Enabled is signalled before every new location, so a listener that received
					// onLocationDisabled learns of recovery from the next fix.
					mLocationChangeListener.onLocationEnabled();
					mLocationChangeListener.onLocationChanged(mLocation);
				}
			} else {
				AnalyticsHandler.logError("Location changed");
			}
		}

		@Override
		public void onStatusChanged(String s, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String s) {
			// Only logs; unlike onProviderDisabled, it does not notify mLocationChangeListener.
			if ( s.equals(LocationManager.NETWORK_PROVIDER ) || s.equals( mProvider ) ) {
				AnalyticsHandler.logEvent("Location enabled");
			}
		}

		@Override
		public void onProviderDisabled(String s) {
			if ( s.equals(LocationManager.NETWORK_PROVIDER ) ) {
				AnalyticsHandler.logEvent("Location disabled");
				if ( mLocationChangeListener != null )
					mLocationChangeListener.onLocationDisabled();
			}
		}
	};

	public void enableNetworkUpdates() {
		LocationManager locManager =(LocationManager)mContext.getSystemService(
				mContext.LOCATION_SERVICE);
		locManager.removeUpdates(mNetworkLocationListener);
		if ( locManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER )) {
			// Example: 450000 ms is 7.5 minutes; updates are requested at least that far apart in
			// time and 2500 m apart in distance.
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 450000, 2500.0f, mNetworkLocationListener);
		} else {
			locManager.requestLocationUpdates(mProvider, 450000, 2500.0f, mNetworkLocationListener);
		}
	}

	/**
	 * A fix with only one coordinate at -1, such as (-1, 24.9), still counts as valid; it is
	 * invalid only when both coordinates are -1.
	 */
	public boolean hasValidLocation() {
		Location loc = getLocation();
		// Only the (-1, -1) placeholder counts as invalid.
		return (loc.getLatitude() != -1 || loc.getLongitude() != -1 );
	}

	public Location getLocation() {
		// Lazily creates the (-1, -1) fallback and stamps the time, so getLastLocationTimestamp
		// changes even without a real fix. A later real fix replaces this object.
		if ( mLocation == null ) {
			mLocation = new Location("");
			mLocation.setLongitude(-1);
			mLocation.setLatitude(-1);
			mLastLocationTimestamp = System.currentTimeMillis();
		}
		return mLocation;
	}
	public long getLastLocationTimestamp() {
		return mLastLocationTimestamp;
	}

	public void setLocationChangeListener( LocationChangeListener listener ) {
		mLocationChangeListener = listener;
	}

	public String getLocationName( Location loc ) {
		// Prefers the first address's locality, then its sub-admin area. Returns "" for a null
		// location, for no match, or after an IOException.
		String name = "";
		if ( loc == null ) return name;
		Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
		List<Address> listAddresses = null;
		try {
			listAddresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			if ( null!=listAddresses&&listAddresses.size()>0){
				Address address = listAddresses.get(0);
				if ( address.getLocality()!=null)
					name = address.getLocality();

				if ( name.isEmpty() && address.getSubAdminArea() != null ) {
					name = address.getSubAdminArea();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return name;
	}
}
