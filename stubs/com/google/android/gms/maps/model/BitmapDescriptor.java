// Stand-in for the map service SDK's marker image, written from this app's callers; it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
