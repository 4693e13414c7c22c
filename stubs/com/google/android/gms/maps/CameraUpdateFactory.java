// Stand-in for the map service SDK's camera update factory, written from this app's callers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Centres the camera on latLng at zoom. */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, null);
	}

	/** Centres the camera on bounds; the stand-in keeps its zoom, so padding changes nothing. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		// Unlike the SDK's, this update never throws when applied before map layout.
		return new CameraUpdate(null, 0, bounds);
	}
}
