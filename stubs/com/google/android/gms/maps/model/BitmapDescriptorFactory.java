// Stand-in for the map service SDK's marker image factory, written from this app's callers.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/**
	 * resourceId is ignored here; the SDK's descriptor holds that resource's image.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
