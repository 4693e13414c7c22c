/*
 * Shows the places suggested in one poll of one team as markers on a Google map, with the team and
 * poll picked by integers from the launching intent. onResume builds the map only once through
 * loadMap. loadMap adds a marker for each GooglePlace suggestion that has coordinates, keeps that
 * place's fields in associatedPlaces under the suggestion id (which is also stored as the marker
 * snippet), and fits the camera once the map first reports a camera change. Tapping a marker fills
 * and toggles a footer with the place name, address and vote thumb; pause and resume report
 * running state to the application object.
 */
package com.torvirel.wepopp;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.EventHelpers;
import com.torvirel.wepopp.structure.Poll;
import com.torvirel.wepopp.structure.Team;
import com.torvirel.wepopp.structure.WePopp;

import java.util.HashMap;

public class GMapActivity extends FragmentActivity {
	
	/**
	 * Stays null until loadMap runs, and onResume treats null as "map not built yet".
	 */
	private GoogleMap map;
	int pollId;
	int teamId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		// Both ids default to -1 when the intent lacks the extra.
		this.teamId = this.getIntent().getIntExtra("teamId", -1);
		this.pollId = this.getIntent().getIntExtra("pollId", -1);
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.navigation_window_title);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	/**
	 * Read anew on each call from the application-wide team collection, using teamId as the lookup
	 * argument.
	 */
	public Team currentTeam(){
		return ((WePopp)getApplication()).getTeams().get(teamId);
	}

	@Override
	public void onPause() {
		((WePopp)this.getApplication()).setIsAppRunning(false,this);
		super.onPause();
	}

	public Poll getPoll(){
		return this.currentTeam().getPolls().get(this.pollId);
	}
	@Override
	public void onResume(){
		((WePopp)this.getApplication()).setIsAppRunning(true,this);
		super.onResume();
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(getResources().getString(R.string.where));
		
		// Runs on the first resume only, so markers and listeners are added once and a later
		// resume does not fit the camera again.
		if (map == null)
			this.loadMap();
		DisplayHelpers.setGlobalFont(this);
	}

	public void loadMap(){
		final RelativeLayout footer = (RelativeLayout) findViewById(R.id.mapFooter);
		map = ((SupportMapFragment) getSupportFragmentManager().
				findFragmentById(R.id.map)).getMap();
		final LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LatLngBounds.Builder builder = LatLngBounds.builder();
		
		// The SparseArray is walked by position with valueAt, so the order follows its keys, not
		// insertion.
		SparseArray<Poll.Suggestion> suggestions = this.getPoll().suggestions;
		for (int i = 0; i < suggestions.size(); i++) {
			Poll.Suggestion target = suggestions.valueAt(i);
			final HashMap<String,String> place = target.content;
			// Other content types and places with an empty coordinate string get no marker, no
			// entry in associatedPlaces and no share in the bounds.
			if(target.contentType.equals("GooglePlace") && !place.get("latitude").equals("") && !place.get("longitude").equals("")) {

				double lat = Double.parseDouble(place.get("latitude"));
				double lng = Double.parseDouble(place.get("longitude"));
				LatLng pos = new LatLng(lat, lng);
				// The snippet carries the suggestion id as text; the click listener uses it to
				// find both the place fields and the suggestion behind the thumb.
				MarkerOptions marker = new MarkerOptions().position(pos).snippet(String.valueOf(target.id)).icon(BitmapDescriptorFactory.fromResource(R.drawable.poll_place_green));
				map.addMarker(marker);
				associatedPlaces.put(String.valueOf(target.id), place);
				
				// Each pass replaces the map's single click listener; the one left reads
				// everything from the clicked marker, so it serves all markers.
				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

					@Override
					public boolean onMarkerClick(Marker marker) {
					final HashMap<String,String> place = associatedPlaces.get(marker.getSnippet());
						// A second click on the same marker hides the footer
						if(footer.getVisibility()==View.VISIBLE && (footer.getTag()==null || (Integer) footer.getTag()== marker.hashCode())) {
							footer.setVisibility(View.GONE);
						}
						else {
							LinearLayout GooPla = (LinearLayout) inflater.inflate(R.layout.google_place_suggestion, null);

							final TextView gooPlaName = (TextView) GooPla.findViewById(R.id.googlePlaceName);
							gooPlaName.setText(place.get("name"));
							gooPlaName.setTextColor(Color.WHITE);

	            			TextView gooPlaAddress = (TextView) GooPla.findViewById(R.id.googlePlaceAddress);
	            			gooPlaAddress.setText(place.get("address"));
	            			gooPlaAddress.setTextColor(Color.GRAY);
	            			
	            			ImageView voteBtn = (ImageView) footer.findViewById(R.id.thumb);
	            			voteBtn.setTag(marker.getSnippet());
	            			redrawThumbForSuggestionId(Integer.parseInt(marker.getSnippet()));

	            			RelativeLayout encaps = (RelativeLayout) footer.findViewById(R.id.mapPlace);
	            			encaps.removeAllViews();
	            			encaps.addView(GooPla);

	                		footer.setVisibility(View.VISIBLE);
	            			footer.setTag(marker.hashCode());
						}
						// Returning false keeps the map's default marker handling, which centres
						// the camera on the marker and opens its info window.
						return false;
					}
				});
				
				builder = builder.include(pos);
			}
		}

		// Without a positioned place there are no bounds to build, and the camera stays as it is.
		if (associatedPlaces.isEmpty())
			return;
		final LatLngBounds bounds = builder.build();
		GoogleMap.OnCameraChangeListener camCh = new GoogleMap.OnCameraChangeListener() {
			public void onCameraChange(CameraPosition position) {
				/**
				 * Fits the camera to the bounds of all markers once the map is laid out,
				 * widening the bounds when their longitude span is below minimumDistance.
				 */
				double minimumDistance = 0.01;
				// The camera first jumps to the bounds' centre at zoom 0 before the animated fit.
				LatLng centerCoordinate = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude)/2.0, (bounds.northeast.longitude + bounds.southwest.longitude)/2.0);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerCoordinate, 0));
			    double longitudeSpan = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude);
			    
				// Example: markers at longitudes 2.350 and 2.354 span 0.004, so each side grows by
				// 0.003, giving 2.347 to 2.357, a span of 0.01.
				if(longitudeSpan < minimumDistance){
					LatLngBounds.Builder builder = LatLngBounds.builder();
					// Both added points use the northeast latitude; the original corners are also
					// included, so the latitude range is unchanged and only longitude widens.
					LatLng newPos1 = new LatLng(bounds.northeast.latitude, bounds.southwest.longitude - ((minimumDistance - longitudeSpan)/2.0));
					builder = builder.include(newPos1);
					LatLng newPos2 = new LatLng(bounds.northeast.latitude, bounds.northeast.longitude + ((minimumDistance - longitudeSpan)/2.0));
					builder = builder.include(newPos2); 
					builder = builder.include(bounds.northeast); 
					LatLngBounds bounds2 = builder.include(bounds.southwest).build();
					// The 100 is padding in pixels between the bounds and the map edges.
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds2, 100));
				}
				else{
					// Simply utilize the latlngbounds you already have.
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
				}

				// Clearing the listener makes the fit happen only once, so later pans and zooms by
				// the user are left alone.
				map.setOnCameraChangeListener(null);
			}
		};
		map.setOnCameraChangeListener(camCh);
	}
	
	public void redrawThumbForSuggestionId(int suggestionId){
		// The id is a key of the suggestions SparseArray, not a position; the image reflects the
		// user's current vote.
		int imgPath = getPoll().suggestions.get(suggestionId).myVote ? R.drawable.thumb_selected : R.drawable.thumb_unselected;
        ImageView thumb = (ImageView) findViewById(R.id.thumb);
        thumb.setImageResource(imgPath);
		
	}
	/**
	 * Has the public View-argument signature that android:onClick layout attributes require, and
	 * hands the view to EventHelpers bound to this activity.
	 */
	public void clickHandle(View view) {
		EventHelpers EH = new EventHelpers(this);
		EH.clickHandle(view);
	}

	/**
	 * Initialised with the instance, before onCreate, so loadMap can use it despite being declared
	 * last; entries are only added.
	 */
	final HashMap<String,HashMap<String,String>> associatedPlaces = new HashMap<String,HashMap<String,String>>();
}
