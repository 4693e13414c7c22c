/*
 * Checks that SMSSendActivity sends one SMS per contact and sums up the results in a single toast.
 * Each message's sent report is a PendingIntent with action SMS_SENT whose request code is the
 * contact's index. The test fetches each report with FLAG_NO_CREATE and fires it with a result
 * code as the radio would, then idles the main looper so the screen's receiver runs. The summary
 * toast shows only once every message is accounted for. It reads invitations_sent when all report
 * OK, and invitations_problem when any report fails or a message could not be handed over.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class InviteBySmsTest extends AppTestBase {

	/**
	 * Two numbers; each one's list index is the request code of its sent report.
	 */
	private static final ArrayList<String> CONTACTS = new ArrayList<String>(Arrays.asList("+33600000001", "+33600000002"));

	@Test
	public void anSmsGoesToEachContactAndTheirReportsBringTheSummary() throws Exception {
		SMSSendActivity screen = sendTo(CONTACTS);

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// ShadowSmsManager keeps only the last message, the second contact's. The first contact is
		// checked through its report's saved address extra instead.
		assertEquals(CONTACTS.get(1), sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(((TextView) screen.findViewById(R.id.SMSContent)).getText().toString(), sms.getLastSentTextMessageParams().getText());
		assertEquals(CONTACTS.get(0), shadowOf(sentReport(0)).getSavedIntent().getStringExtra("address"));
		report(0, Activity.RESULT_OK);
		// One report of two is not enough for a summary, so no toast has shown yet.
		assertNull(ShadowToast.getTextOfLatestToast());
		report(1, Activity.RESULT_OK);
		assertEquals(screen.getString(R.string.invitations_sent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneFailedReportBringsTheProblemSummary() throws Exception {
		SMSSendActivity screen = sendTo(CONTACTS);

		report(0, SmsManager.RESULT_ERROR_NO_SERVICE);
		report(1, Activity.RESULT_OK);
		assertEquals(screen.getString(R.string.invitations_problem), ShadowToast.getTextOfLatestToast());
	}

	/** A contact without a number cannot be handed to the radio: no report comes for it. */
	@Test
	public void aMessageThatCannotBeSentStillBringsTheProblemSummary() throws Exception {
		// The empty number at index 0 never gets a report, yet the summary still comes after index
		// 1, so that message counts as a failure.
		SMSSendActivity screen = sendTo(new ArrayList<String>(Arrays.asList("", CONTACTS.get(1))));

		report(1, Activity.RESULT_OK);
		assertEquals(screen.getString(R.string.invitations_problem), ShadowToast.getTextOfLatestToast());
	}

	/** The send screen for these contacts and a stored popp of the signed-in user, after a tap on send. */
	private SMSSendActivity sendTo(ArrayList<String> contacts) throws Exception {
		String key = signedInAs("Eve");
		int teamId = new JSONObject(post("api/teams/create", "api_key", key, "name", "Bowling", "team_nature", "sport",
				"dates", "[\"2027-01-10\"]", "team_is_validated", "0", "places", "[]")).getInt("team_id");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until MainActivity has loaded the popp before the send screen is opened for it.
		waitUntil(() -> main.currentTeam() != null);

		Intent intent = new Intent(main, SMSSendActivity.class).putExtra("contacts", contacts).putExtra("teamId", teamId);
		SMSSendActivity screen = Robolectric.buildActivity(SMSSendActivity.class, intent).setup().get();
		screen.findViewById(R.id.inviteSms).performClick();
		return screen;
	}

	/** The sent report of the message to CONTACTS.get(i), found by its request code. */
	private static PendingIntent sentReport(int i) {
		// FLAG_NO_CREATE returns the PendingIntent the screen already made with this request code
		// and action, or null if it made none.
		return PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), i, new Intent("SMS_SENT"), PendingIntent.FLAG_NO_CREATE);
	}

	/** The radio reports the message's result, as SmsManager does through its sent intent. */
	private static void report(int i, int result) throws Exception {
		sentReport(i).send(RuntimeEnvironment.getApplication(), result, null);
		// Idling runs the broadcast receiver before the caller's asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
