/*
 * Robolectric tests of a place poll's map. Each test creates a popp through the server API under a
 * signed-in key. It then waits on the launcher until that popp is current, clicks its map entry
 * and builds the map activity from the intent the launcher started. Marker snippets hold
 * suggestion ids, which tie markers to server data. The vote test taps a marker, then the footer's
 * thumb, and reads the vote back from the server.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MapTest extends AppTestBase {

	@Test
	public void theMapHasAMarkerAPlaceAndTheTappedOneIsVotedFromItsFooter() throws Exception {
		String key = signedInAs("Alice");
		JSONObject team = new JSONObject(post("api/teams/create", "api_key", key, "name", "Dinner", "team_nature", "food",
				"dates", "[\"2027-01-10\"]", "team_is_validated", "0", "places",
				"[{\"type\":\"GooglePlace\",\"id\":\"pl01\"},{\"type\":\"GooglePlace\",\"id\":\"pl02\"},{\"value\":\"At home\"}]"));
		// The third poll of the creation response is taken as the place poll, with its suggestions
		// in the order the places were sent, so indexes 0 and 1 are the two GooglePlace entries.
		JSONArray places = team.getJSONArray("polls").getJSONObject(2).getJSONArray("suggestions");

		GMapActivity gmap = openDinnersMap();
		GoogleMap map = ((SupportMapFragment) gmap.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		// The typed place has no position, so no marker.
		assertEquals(2, map.getMarkers().size());
		Marker first = map.getMarkers().get(0);
		assertEquals(places.getJSONObject(0).getString("suggestion_id"), first.getSnippet());
		assertEquals(places.getJSONObject(1).getString("suggestion_id"), map.getMarkers().get(1).getSnippet());

		map.clickMarker(first);
		assertEquals(View.VISIBLE, gmap.findViewById(R.id.mapFooter).getVisibility());
		assertEquals("Bistro Tournesol", ((TextView) gmap.findViewById(R.id.googlePlaceName)).getText().toString());
		ImageView thumb = gmap.findViewById(R.id.thumb);
		thumb.performClick();
		// The thumb's drawable, rebuilt from the selected resource, shows the vote in the view
		// before the server is checked.
		assertEquals(R.drawable.thumb_selected, shadowOf(thumb.getDrawable()).getCreatedFromResId());
		waitUntil(() -> myVoteOnServer(key, team, first.getSnippet()));
	}

	@Test
	public void aPlacePollWithoutPositionedPlacesOpensAnEmptyMap() throws Exception {
		String key = signedInAs("Alice");
		post("api/teams/create", "api_key", key, "name", "Dinner", "team_nature", "food",
				"dates", "[\"2027-01-10\"]", "team_is_validated", "0", "places", "[{\"value\":\"At home\"}]");

		GMapActivity gmap = openDinnersMap();

		assertEquals(0, ((SupportMapFragment) gmap.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().size());
	}

	/** The launcher, once the popp "Dinner" is shown, then its place poll's map. */
	private static GMapActivity openDinnersMap() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> "Dinner".contentEquals(((TextView) main.findViewById(R.id.currentTeamName)).getText()));
		// Several views may carry pollMaps; only the one that is shown is clicked.
		shownView(main.findViewById(R.id.mainView), R.id.pollMaps).performClick();
		return Robolectric.buildActivity(GMapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

		/** The shown view with this id under root. */
	private static View shownView(View root, int id) {
		// Depth-first: the first shown match wins, a leaf that isn't a ViewGroup ends the loop at
		// once, and null means no shown match anywhere below root.
		if (root.getId() == id && root.isShown())
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = shownView(((ViewGroup) root).getChildAt(i), id);
			if (found != null)
				return found;
		}
		return null;
	}

	private static boolean myVoteOnServer(String key, JSONObject team, String suggestionId) {
		try {
			JSONArray suggestions = new JSONObject(post("api/teams/get", "api_key", key, "teamId", team.getString("team_id")))
					.getJSONArray("polls").getJSONObject(2).getJSONArray("suggestions");
			for (int i = 0; i < suggestions.length(); i++)
				if (suggestions.getJSONObject(i).getString("suggestion_id").equals(suggestionId))
					return suggestions.getJSONObject(i).getBoolean("my_vote");
			// An id absent from the suggestions gives false, the same as an unvoted one.
			return false;
		} catch (Exception e) {
			// Wrapping keeps the method free of checked exceptions, so the lambda passed to
			// waitUntil can call it as is.
			throw new RuntimeException(e);
		}
	}
}
