/*
 * Opens InviteFriendsChoiceActivity from the popp screen's header menu and checks every way of
 * inviting. Copying puts the team's url on the clipboard and swaps the label to the copied text.
 * SMS, mail and the generic share each carry the same message, built from the popp's name and url.
 * inviteTo creates the team, stores its url in the shared field and registers a messaging app and
 * a chooser first. The second test checks that names with $ and \, characters that are special in
 * regex replacement strings, come through unchanged.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;

public class InviteFriendsTest extends AppTestBase {

	/**
	 * Set by inviteTo from the server's team_url; each test calls inviteTo before reading it.
	 */
	private String url;

	@Test
	public void theUrlIsCopiedAndEveryWayOfInvitingCarriesTheMessage() throws Exception {
		InviteFriendsChoiceActivity invite = inviteTo("Picnic");

		assertEquals(url, ((TextView) invite.findViewById(R.id.inviteUrl)).getText().toString());
		invite.findViewById(R.id.copyInviteUrl).performClick();
		ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// After the copy, the url label shows the copied text in place of the url.
		assertEquals(invite.getString(R.string.copied), ((TextView) invite.findViewById(R.id.inviteUrl)).getText().toString());

		String message = "Join me on WePopp to plan Picnic: " + url;
		// installMessagingApp registered an sms: handler before the screen was built, so the sms
		// button is expected to be shown.
		assertEquals(View.VISIBLE, invite.findViewById(R.id.inviteSms).getVisibility());
		invite.findViewById(R.id.inviteSms).performClick();
		Intent sms = shadowOf(invite).getNextStartedActivity();
		// The sms intent targets the bare sms: scheme with no number, leaving the recipient to the
		// messaging app.
		assertEquals("sms:", sms.getDataString());
		assertEquals(message, sms.getStringExtra("sms_body"));

		invite.findViewById(R.id.inviteMail).performClick();
		Intent mail = shadowOf(invite).getNextStartedActivity();
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Invitation to Picnic", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(message, mail.getStringExtra(Intent.EXTRA_TEXT));

		invite.findViewById(R.id.inviteOther).performClick();
		Intent chooser = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, so the message is read from
		// the inner intent.
		Intent other = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, other.getAction());
		assertEquals(message, other.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aNameWithDollarsAndBackslashesIsInvitedToAsItIs() throws Exception {
		// In Java source "\\" is one backslash, so the name at runtime is Rent $5 \ night.
		InviteFriendsChoiceActivity invite = inviteTo("Rent $5 \\ night");

		invite.findViewById(R.id.inviteMail).performClick();
		Intent mail = shadowOf(invite).getNextStartedActivity();
		assertEquals("Invitation to Rent $5 \\ night", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Join me on WePopp to plan Rent $5 \\ night: " + url, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The invite screen of a new popp of that name, opened from the popp screen's menu. */
	private InviteFriendsChoiceActivity inviteTo(String name) throws Exception {
		String key = signedInAs("Alice");
		url = new JSONObject(post("api/teams/create", "api_key", key, "name", name, "team_nature", "food",
				"dates", "[\"2027-01-10\"]", "team_is_validated", "0", "places", "[]")).getString("team_url");
		// Registered before any screen is built, so every resolve made by the invite screen sees
		// the app.
		installMessagingApp();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> name.contentEquals(((TextView) main.findViewById(R.id.currentTeamName)).getText()));
		main.findViewById(R.id.headerEditImage).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menuInvite));
		return Robolectric.buildActivity(InviteFriendsChoiceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** An app that opens sms: links and sends text and mail, and the system's chooser. */
	private static void installMessagingApp() throws Exception {
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName app = new ComponentName("org.example.messages", "org.example.messages.Send");
		// The activity must exist before intent filters can be attached to it.
		packageManager.addActivityIfNotPresent(app);
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("sms");
		// Lets sms: VIEW intents resolve to this app.
		packageManager.addIntentFilterForActivity(app, view);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		// SEND with the mail type, and below with plain text, resolves to the same app.
		send.addDataType("message/rfc822");
		send.addDataType("text/plain");
		packageManager.addIntentFilterForActivity(app, send);
		ComponentName chooser = new ComponentName("android", "android.ChooserActivity");
		// A chooser activity is registered too, so ACTION_CHOOSER intents resolve.
		packageManager.addActivityIfNotPresent(chooser);
		IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
		choose.addCategory(Intent.CATEGORY_DEFAULT);
		packageManager.addIntentFilterForActivity(chooser, choose);
	}
}
