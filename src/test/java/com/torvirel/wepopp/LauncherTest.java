/*
 * Checks both ways MainActivity starts. With no session it finishes during create and starts
 * HomeActivity. With a session and a team on the server it shows the current popp's name in the
 * header.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.torvirel.wepopp.activities.login.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTestBase {

	@Test
	public void withoutSessionTheLandingScreenComesUp() {
		// Only create is run: the finish and the handover already happen there.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

		assertTrue(main.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withSessionTheCurrentPoppIsShown() throws Exception {
		String key = signedInAs("Alice");
		post("api/teams/create", "api_key", key, "name", "Picnic", "team_nature", "food",
				"dates", "[\"2027-01-10\"]", "team_is_validated", "0", "places", "[]");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		TextView name = main.findViewById(R.id.currentTeamName);
		// The name arrives from the server after setup, so it is polled instead of read at once.
		waitUntil(() -> "Picnic".contentEquals(name.getText()));
	}
}
