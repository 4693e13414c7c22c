// Stand-in for the map service SDK's marker, written from this app's callers: it keeps what its
// options set.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String snippet;

	/**
	 * The SDK's Marker has no public constructor; GoogleMap.addMarker makes it.
	 */
	public Marker(MarkerOptions options) {
		this.position = options.getPosition();
		this.snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}
}
