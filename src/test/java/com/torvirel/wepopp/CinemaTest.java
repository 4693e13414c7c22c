package com.torvirel.wepopp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CinemaTest extends AppTestBase {

	/** Its movie search asks a host outside this machine, so only the screen is checked. */
	@Test
	public void theCinemaScreenOpensWithItsTitle() throws Exception {
		String key = signedInAs("Alice");
		int id = new JSONObject(post("api/teams/create", "api_key", key, "name", "Movie night", "team_nature", "cinema",
				"dates", "[\"2027-01-10\"]", "team_is_validated", "0", "places", "[]")).getInt("team_id");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		CinemaActivity cinema = Robolectric.buildActivity(CinemaActivity.class,
				new Intent(main, CinemaActivity.class).putExtra("teamId", id)).setup().get();

		assertEquals(cinema.getString(R.string.suggest_a_movie), ((TextView) cinema.findViewById(R.id.headerTitle)).getText().toString());
	}
}
