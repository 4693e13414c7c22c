// Stand-in for the map service SDK's latitude/longitude pair, written from this app's callers.
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * The SDK clamps latitude to [-90, 90] and wraps longitude; this keeps the values as given.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
