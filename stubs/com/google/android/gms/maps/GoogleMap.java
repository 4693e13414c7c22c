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

	/** Size in dp of one map tile, the world's width at zoom 0. */
	private static final int TILE_SIZE = 256;
	private static final float MAX_ZOOM = 21;

	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
	private View view;

	GoogleMap() {
	}

	/** Shows the map in view: the camera is reported to the camera change listener after its first layout. */
	void setView(final View view) {
		this.view = view;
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

	public void moveCamera(CameraUpdate update) {
		cameraPosition = apply(update);
	}

	/** Ends at the same camera as moveCamera; there is no animation to see. */
	public void animateCamera(CameraUpdate update) {
		cameraPosition = apply(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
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
		boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
		if (!handled)
			cameraPosition = new CameraPosition(marker.getPosition(), cameraPosition.zoom);
		return handled;
	}

	private CameraPosition apply(CameraUpdate update) {
		if (update.bounds == null)
			return new CameraPosition(update.target, update.zoom);
		if (view == null || view.getWidth() == 0 || view.getHeight() == 0)
			throw new IllegalStateException("the map view has not been laid out yet");
		LatLngBounds bounds = update.bounds;
		LatLng centre = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2.0,
				(bounds.northeast.longitude + bounds.southwest.longitude) / 2.0);
		// The largest zoom at which the bounds, in Mercator projection, fit in the view less the padding.
		double tile = TILE_SIZE * view.getResources().getDisplayMetrics().density;
		double width = (view.getWidth() - 2 * update.padding) / tile;
		double height = (view.getHeight() - 2 * update.padding) / tile;
		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
		double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
		double zoom = Math.min(log2(width / lngFraction), log2(height / latFraction));
		return new CameraPosition(centre, (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
}
