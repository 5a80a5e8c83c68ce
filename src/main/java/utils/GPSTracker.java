/*
 * Tracks the device position through LocationManager for as long as the tracker lives. The
 * constructor registers this listener with the GPS provider and then the network provider, each
 * only if enabled. It keeps the first non-null last known location in that order.
 * onLocationChanged then replaces it with every update. Until a position exists both getters
 * return 0, so canGetLocation tells a real position from that default.
 */
package utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The device's position from LocationManager: the last known location of the GPS or network
 * provider, then each update they send.
 */
public class GPSTracker implements LocationListener {

	/**
	 * Updates come at most every five seconds and for any distance moved, zero included.
	 */
	private static final long MIN_TIME_BW_UPDATES = 5000;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final LocationManager locationManager;
	private Location location;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					if (location == null) {
						location = locationManager.getLastKnownLocation(provider);
					}
				}
			} catch (SecurityException e) {
				// A refused permission is only logged and the loop goes on to the next provider,
				// leaving location null if no provider succeeds.
				Log.w("GPSTracker", e.toString());
			}
		}
	}

	/**
	 * True when a provider is enabled and a position is known.
	 */
	public boolean canGetLocation() {
		return location != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	public double getLatitude() {
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
