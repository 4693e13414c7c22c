// Stand-in for the map service SDK's marker image, written from this app's callers: it names the
// drawable resource it is made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** The drawable resource id (test access). */
	public int getResourceId() {
		return resourceId;
	}
}
