/*
 * Checks the cinema screen's suggestion search: typing in its prompt starts a background request
 * to the movie service, and the reply is written to the log under the myapp tag.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class CinemaTest extends AppTestBase {

	/** The screen's request asks for "lol"; the movie service answers the movies whose title holds it. */
	@Test
	public void typingInThePromptLogsTheMovieServicesMatchingMovies() throws Exception {
		String key = signedInAs("Alice");
		int id = new JSONObject(post("api/teams/create", "api_key", key, "name", "Movie night", "team_nature", "cinema",
				"dates", "[\"2027-01-10\"]", "team_is_validated", "0", "places", "[]")).getInt("team_id");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The screen is built directly, with the new popp's id as its teamId extra.
		CinemaActivity cinema = Robolectric.buildActivity(CinemaActivity.class,
				new Intent(main, CinemaActivity.class).putExtra("teamId", id)).setup().get();
		// Logs from setup are dropped so that the single entry counted below comes from the
		// typing.
		ShadowLog.clear();

		((EditText) cinema.findViewById(R.id.promptSuggestion)).setText("Jaws");
		// The request runs in the background: the typing itself does not wait for the reply.
		assertTrue(ShadowLog.getLogsForTag("myapp").isEmpty());
		waitUntil(() -> !ShadowLog.getLogsForTag("myapp").isEmpty());

		List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("myapp");
		assertEquals(1, logged.size());
		// The entry is an 8-character prefix followed by the JSON array of movies, in the order
		// the reply listed them.
		assertEquals("REPONSE ", logged.get(0).msg.substring(0, 8));
		JSONArray movies = new JSONArray(logged.get(0).msg.substring(8));
		assertEquals(3, movies.length());
		assertEquals("Lola and the Lighthouse", movies.getJSONObject(0).getString("title"));
		assertEquals("Lollipop Summer", movies.getJSONObject(1).getString("title"));
		assertEquals("The Ballad of Lolo", movies.getJSONObject(2).getString("title"));
	}
}
