/*
 * Tests Facebook sign-in from the landing screen's switch and from the profile screen's picture
 * switch, run under Robolectric against the server the tests post to. Session.signInForTest sets
 * the Facebook account the device reports. landingScreen builds HomeActivity from the intent
 * MainActivity queues. Each test toggles a switch and polls with waitUntil until the asynchronous
 * sign-in either starts MainActivity or restores the switch. assertAccountOf then checks that the
 * stored session key is the server's key for that Facebook id.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.appscumen.example.MySwitch;
import com.facebook.Session;
import com.torvirel.wepopp.activities.login.HomeActivity;
import com.torvirel.wepopp.activities.login.LinkToFbActivity;
import com.torvirel.wepopp.helpers.SessionHelpers;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Signing in with the Facebook account of the device, from the landing screen or the profile screen. */
public class FacebookTest extends AppTestBase {

	@Test
	public void signingInWithFacebookMakesTheAccountAndOpensThePopps() throws Exception {
		// The device's Facebook account: this id is the one assertAccountOf later expects on the
		// server.
		Session.signInForTest("1234", "Fb User");
		HomeActivity home = landingScreen();

		((MySwitch) home.findViewById(R.id.loginWithFacebookSwitch)).setChecked(false);

		// Sign-in ends asynchronously, so poll until a started activity is queued instead of
		// asserting at once.
		waitUntil(() -> startedScreen(home) != null);
		assertEquals(MainActivity.class.getName(), startedScreen(home));
		assertAccountOf("1234", home);
	}

	@Test
	public void withoutAFacebookAccountTheSwitchComesBackWithTheToast() throws Exception {
		// A null id and name mean the device has no Facebook account to sign in with.
		Session.signInForTest(null, null);
		HomeActivity home = landingScreen();
		MySwitch facebookSwitch = home.findViewById(R.id.loginWithFacebookSwitch);

		facebookSwitch.setChecked(false);

		// On failure the switch is set back to checked, so waiting on isChecked catches that
		// reset.
		waitUntil(facebookSwitch::isChecked);
		assertEquals(View.VISIBLE, facebookSwitch.getVisibility());
		assertEquals(home.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void importingTheFacebookPictureLinksTheAccountMadeOnDone() throws Exception {
		Session.signInForTest("5678", "Fb Friend");
		HomeActivity home = landingScreen();
		((TextView) home.findViewById(R.id.promptName)).setText("Frank");
		// Confirming the name starts LinkToFbActivity. Its queued intent is used to build the
		// profile screen, so any extras reach it.
		home.findViewById(R.id.setAccountName).performClick();
		LinkToFbActivity profile = Robolectric.buildActivity(LinkToFbActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

		((MySwitch) profile.findViewById(R.id.importFacebookProfilePicture)).setChecked(false);
		// The picture is downloaded from the sign-in service's site (out of reach here, so it comes
		// empty); done shows once the download has ended.
		View done = profile.findViewById(R.id.done);
		// Done is the signal that the download has ended, so wait for it before checking the
		// picture's state.
		waitUntil(() -> done.getVisibility() == View.VISIBLE);
		// After the download the picture view is tagged "flip", the flipper shows its second child
		// and the spinner is gone.
		assertEquals("flip", profile.findViewById(R.id.profilePicture).getTag());
		assertEquals(1, ((ViewFlipper) profile.findViewById(R.id.profileFlipper)).getDisplayedChild());
		assertEquals(View.GONE, profile.findViewById(R.id.loadPictureProgress).getVisibility());
		done.performClick();

		// Only the tap on done creates the linked account and opens MainActivity, so poll for that
		// screen again.
		waitUntil(() -> startedScreen(profile) != null);
		assertEquals(MainActivity.class.getName(), startedScreen(profile));
		assertAccountOf("5678", profile);
	}

	/** The landing screen, as the launcher opens it without a session. */
	private static HomeActivity landingScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		// With no session, MainActivity finishes in create and starts HomeActivity, so only create
		// is run on it. Its queued intent builds the landing screen through setup.
		return Robolectric.buildActivity(HomeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static String startedScreen(Activity activity) {
		Intent next = shadowOf(activity).peekNextStartedActivity();
		// peek leaves the intent queued, so repeated calls from waitUntil do not consume it. The
		// result is null while nothing has been started.
		return next == null ? null : next.getComponent().getClassName();
	}

	/** The device's session is the server's account of that Facebook id (signing in with it again finds it). */
	private static void assertAccountOf(String fbUid, Activity activity) throws Exception {
		// A create call with the same fbUid and an empty name is expected to return the existing
		// account's api_key. Matching the stored key shows the session belongs to that Facebook
		// account.
		String key = new JSONObject(post("api/users/create", "fullName", "", "fbUid", fbUid)).getString("api_key");
		assertEquals(key, SessionHelpers.getApiKey(activity));
	}
}
