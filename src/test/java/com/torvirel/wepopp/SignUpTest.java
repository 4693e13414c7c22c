/*
 * Walks a new user from a launcher with no session through the landing screen's switch, the name
 * form and the Facebook link screen's skip, then back to the launcher. Each screen is built from
 * the intent the previous one started, and the main looper is idled so timed transitions can run.
 * The test ends by checking that the server answers the stored session key and that the launcher
 * now stays open with its menu showing.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.appscumen.example.MySwitch;
import com.torvirel.wepopp.activities.login.HomeActivity;
import com.torvirel.wepopp.activities.login.LinkToFbActivity;
import com.torvirel.wepopp.helpers.SessionHelpers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class SignUpTest extends AppTestBase {

	@Test
	public void signUpWithANameAndSkipFacebook() throws Exception {
		// Without a session the launcher opens the landing screen.
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).create().get();
		// Only create() runs, which is enough for the launcher to start the landing screen; the
		// intent is read back from the shadow.
		Intent toHome = shadowOf(launcher).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
		MySwitch getStarted = home.findViewById(R.id.getStartedSwitch);
		getStarted.setChecked(false);
		// Out of the landing, then in with the name form.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.GONE, home.findViewById(R.id.containerHome).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.containerInputName).getVisibility());
		// The switch was unchecked to start the transition and is checked again once the form is
		// in.
		assertTrue(getStarted.isChecked());

		View confirm = home.findViewById(R.id.setAccountName);
		EditText name = home.findViewById(R.id.promptName);
		assertFalse(confirm.isShown());
		name.setText("Bob");
		// Typing and then clearing proves the confirm button follows the text both ways, not just
		// on the first input.
		name.setText("");
		assertFalse(confirm.isShown());
		name.setText("Bob");
		assertTrue(confirm.isShown());
		confirm.performClick();

		Intent toLink = shadowOf(home).getNextStartedActivity();
		assertEquals(LinkToFbActivity.class.getName(), toLink.getComponent().getClassName());
		LinkToFbActivity link = Robolectric.buildActivity(LinkToFbActivity.class, toLink).setup().get();
		assertEquals("Bob", ((TextView) link.findViewById(R.id.informations)).getText().toString());
		link.findViewById(R.id.skip).performClick();

		// A one-element array lets the lambda store the intent, since getNextStartedActivity
		// removes it from the queue and a second call would return null.
		Intent[] shown = new Intent[1];
		waitUntil(() -> (shown[0] = shadowOf(link).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), shown[0].getComponent().getClassName());
		Application app = RuntimeEnvironment.getApplication();
		// Only a known account's key is answered.
		assertEquals("[]", post("api/teams/all", "api_key", SessionHelpers.getApiKey(app)));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, shown[0]).setup().get();
		assertFalse(main.isFinishing());
		assertTrue(main.getSlidingMenu().isMenuShowing());
	}
}
