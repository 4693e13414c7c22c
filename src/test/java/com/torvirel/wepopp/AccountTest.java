/*
 * Drives the account screens end to end against the stub server: renaming the member, reaching
 * device sync, and moving a device onto another account with a six-character code. Screens are
 * reached as a user would reach them, from the popp screen's menu, and each is built from the
 * intent the previous one started. Server-side state is read back with direct posts. Every
 * asynchronous result is awaited with waitUntil rather than assumed.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.TextView;

import com.torvirel.wepopp.helpers.SessionHelpers;
import com.torvirel.wepopp.structure.Team;
import com.torvirel.wepopp.structure.WePopp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	@Test
	public void myAccountRenamesOnTheServerAndOpensDeviceSync() throws Exception {
		String key = signedInAs("Alice");
		String id = createTeam(key, "Picnic");
		MyAccountActivity account = openMyAccount("Picnic");
		EditText name = account.findViewById(R.id.name);
		assertEquals("Alice", name.getText().toString());

		// The edit sits between two clicks on the same button; the test then waits on the server,
		// because the save runs in the background.
		account.findViewById(R.id.editName).performClick();
		name.setText("Alice Martin");
		account.findViewById(R.id.editName).performClick();
		waitUntil(() -> "Alice Martin".equals(memberName(key, id)));

		account.findViewById(R.id.deviceSync).performClick();
		assertEquals(DeviceSyncActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCodeGivenOnAnotherDeviceMovesItOntoTheAccount() throws Exception {
		String aliceKey = signedInAs("Alice");
		createTeam(aliceKey, "Picnic");
		DeviceSyncActivity aliceDevice = openDeviceSync("Picnic");
		aliceDevice.findViewById(R.id.generateCode).performClick();
		TextView shownCode = aliceDevice.findViewById(R.id.code);
		// The code comes from the server, so the wait ends once six characters are shown.
		waitUntil(() -> shownCode.getText().length() == 6);

		// This device now signs in as Bob, who has a popp of his own.
		createTeam(signedInAs("Bob"), "Party");
		DeviceSyncActivity bobDevice = openDeviceSync("Party");
		((EditText) bobDevice.findViewById(R.id.code)).setText(shownCode.getText());
		bobDevice.findViewById(R.id.verifyCode).performClick();
		// The stored key switching to the first account's key signals that verification has
		// finished.
		waitUntil(() -> aliceKey.equals(SessionHelpers.getApiKey(bobDevice)));

		SparseArray<Team> teams = ((WePopp) bobDevice.getApplication()).getTeams();
		// Both popps end up on the moved device, and the popp of the account it joined is listed
		// first.
		assertEquals(2, teams.size());
		assertEquals("Picnic", teams.valueAt(0).name);
		assertEquals("Party", teams.valueAt(1).name);
		Intent next = shadowOf(bobDevice).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aWrongCodeKeepsTheSessionAndSaysSo() throws Exception {
		String key = signedInAs("Bob");
		createTeam(key, "Party");
		DeviceSyncActivity device = openDeviceSync("Party");
		((EditText) device.findViewById(R.id.code)).setText("no code");
		device.findViewById(R.id.verifyCode).performClick();
		waitUntil(() -> ShadowToast.getLatestToast() != null);

		// A code the server rejects is reported with the no-connection message, and neither the
		// stored key nor the current screen changes.
		assertEquals(device.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(key, SessionHelpers.getApiKey(RuntimeEnvironment.getApplication()));
		assertNull(shadowOf(device).getNextStartedActivity());
	}

	/** The account screen, from the menu of the popp screen once it shows the popp. */
	private static MyAccountActivity openMyAccount(String teamName) {
		// setup runs the activity through create, start and resume; the wait lets the background
		// load show the current popp name before the menu is used.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> teamName.contentEquals(((TextView) main.findViewById(R.id.currentTeamName)).getText()));
		main.findViewById(R.id.myAccountButton).performClick();
		return Robolectric.buildActivity(MyAccountActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static DeviceSyncActivity openDeviceSync(String teamName) {
		MyAccountActivity account = openMyAccount(teamName);
		account.findViewById(R.id.deviceSync).performClick();
		return Robolectric.buildActivity(DeviceSyncActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
	}

	/**
	 * getString gives the id as text whatever its JSON type.
	 */
	private static String createTeam(String key, String name) throws Exception {
		return new JSONObject(post("api/teams/create", "api_key", key, "name", name, "team_nature", "food",
				"dates", "[\"2027-01-10\"]", "team_is_validated", "0", "places", "[]")).getString("team_id");
	}

	/** The name the server gives the popp's only member. */
	private static String memberName(String key, String teamId) {
		// Checked exceptions are wrapped in RuntimeException because this runs inside waitUntil's
		// BooleanSupplier, which cannot throw them.
		try {
			return new JSONObject(post("api/teams/get", "api_key", key, "teamId", teamId)).getJSONArray("members").getJSONObject(0).getString("name");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
