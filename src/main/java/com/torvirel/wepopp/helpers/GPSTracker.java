/*
 * Wraps LocationManager: the constructor seeds location with the last known fix and registers one
 * listener with both the GPS and network providers, and each report overwrites location, so it
 * holds whichever provider reported last. The getters read that field. Updates keep arriving until
 * stopUsingGPS unregisters the listener from both providers.
 */
package com.torvirel.wepopp.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

/**
 * Keeps the device's position: starts from the last known location (GPS first, then the network
 * provider) and follows the updates of both providers until stopUsingGPS is called.
 */
public class GPSTracker {
    // At most one update a minute, and only after a move of 10 metres.
    private static final long MIN_TIME_BETWEEN_UPDATES = 60 * 1000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private LocationManager locationManager;
    private Location location;

    /**
     * One listener for both providers, so the single removeUpdates call in stopUsingGPS detaches
     * it from both.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            location = newLocation;
        }
    };

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The network provider's last fix is used only when GPS has none.
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Registered without a Looper, so the calling thread must have one, as the main thread
            // does.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MIN_TIME_BETWEEN_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_BETWEEN_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
        } catch (SecurityException e) {
            // Without the location permission no position is known.
            Log.e("GPSTracker", "No location permission", e);
        }
    }

    /**
     * -1 when no location is known.
     */
    public double getLatitude() {
        return (location != null) ? location.getLatitude() : -1;
    }

    /**
     * -1 when no location is known.
     */
    public double getLongitude() {
        return (location != null) ? location.getLongitude() : -1;
    }

    public void stopUsingGPS() {
        locationManager.removeUpdates(locationListener);
    }
}
