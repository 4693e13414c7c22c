// Stand-in for the map service SDK's map, written from this app's callers: it keeps the markers,
// the listeners and the camera, and draws nothing.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);

	GoogleMap() {
	}

	/** Shows the map in view: the camera is reported to the camera change listener after its first layout. */
	void setView(final View view) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (onCameraChangeListener != null)
					onCameraChangeListener.onCameraChange(cameraPosition);
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/**
	 * The SDK reports each camera move to the camera change listener; here the listener is told
	 * only once, after the first layout.
	 */
	public void moveCamera(CameraUpdate update) {
		cameraPosition = apply(update);
	}

	/** Ends at the same camera as moveCamera; there is no animation to see. */
	public void animateCamera(CameraUpdate update) {
		cameraPosition = apply(update);
	}

	/** The markers added so far, oldest first (test access). */
	public List<Marker> getMarkers() {
		return markers;
	}

	/**
	 * Taps marker: the marker click listener gets it and, unless it returns true, the camera
	 * centres on the marker as the default behaviour does. Returns the listener's answer (test
	 * access).
	 */
	public boolean clickMarker(Marker marker) {
		// On an unhandled click, the SDK also opens the marker's info window; only the centring is
		// done here.
		boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
		if (!handled)
			cameraPosition = new CameraPosition(marker.getPosition(), cameraPosition.zoom);
		return handled;
	}

	/** Bounds move the camera to their centre and keep its zoom. */
	private CameraPosition apply(CameraUpdate update) {
		if (update.bounds == null)
			return new CameraPosition(update.target, update.zoom);
		LatLngBounds bounds = update.bounds;
		LatLng centre = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2.0,
				(bounds.northeast.longitude + bounds.southwest.longitude) / 2.0);
		return new CameraPosition(centre, cameraPosition.zoom);
	}
}
