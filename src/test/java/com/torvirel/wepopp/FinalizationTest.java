/*
 * Covers finalizing a popp end to end. A team with two dates and no place is created on the
 * server, and a second account votes for the second date. The test opens FinalizationActivity from
 * MainActivity's header menu and sets the place through NewPollActivity. It then edits the
 * description, re-picks the first date, validates, and reads the team back from the server to
 * check every chosen value. A second test forces SDK_INT below 11 to check the animation fallback
 * of DisplayHelpers.retroCompatibleSetAlpha.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torvirel.wepopp.add_suggestion.NewPollActivity;
import com.torvirel.wepopp.helpers.DisplayHelpers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

public class FinalizationTest extends AppTestBase {

	@Test
	public void finalizingValidatesThePickedSuggestionsTheSetValueAndTheDescription() throws Exception {
		String key = signedInAs("Alice");
		// The first date carries a time, which shows up below as the only value of the second
		// poll. Places is empty, so the third poll has nothing to pick and must be set.
		JSONObject team = new JSONObject(post("api/teams/create", "api_key", key, "name", "Picnic", "team_nature", "food",
				"dates", "[\"2027-01-10 20:00\", \"2027-01-11\"]", "team_is_validated", "0", "places", "[]"));
		String id = team.getString("team_id");
		// The description is set through edit, since create is not given one here.
		post("api/teams/edit", "api_key", key, "teamId", id, "name", "Picnic", "description", "Bring food");
		// Poll 0 holds the dates in the order sent: index 0 is 2027-01-10 and index 1 is
		// 2027-01-11.
		JSONArray dates = team.getJSONArray("polls").getJSONObject(0).getJSONArray("suggestions");
		int sunday = dates.getJSONObject(0).getInt("suggestion_id");
		String bobKey = account("Bob");
		join(bobKey, team);
		// Bob's vote on the second date makes it the date picked at first on the finalize screen,
		// as the Monday 11 January assert shows.
		post("api/votes/toggle", "api_key", bobKey, "suggestionId", dates.getJSONObject(1).getString("suggestion_id"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> "Picnic".contentEquals(((TextView) main.findViewById(R.id.currentTeamName)).getText()));
		main.findViewById(R.id.headerEditImage).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The listener is called with the finalize item directly, as a tap on it would.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menuFinalize));
		ActivityController<FinalizationActivity> controller = Robolectric.buildActivity(FinalizationActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		FinalizationActivity finalization = controller.get();

		// Date, time and place polls: the voted date and the only time are picked, the place is to set.
		assertEquals("Monday 11 January", pollTitle(finalization, 0).getText().toString());
		assertEquals("20:00", pollTitle(finalization, 1).getText().toString());

		pollFrame(finalization, 2).findViewById(R.id.pollSet).performClick();
		Intent pickerIntent = shadowOf(finalization).getNextStartedActivityForResult().intent;
		// Pausing before the picker and resuming after its result follows the lifecycle order
		// Android gives a caller that gets a result back.
		controller.pause();
		NewPollActivity picker = Robolectric.buildActivity(NewPollActivity.class, pickerIntent).setup().get();
		((EditText) picker.findViewById(R.id.promptSuggestion)).setText("By the lake");
		picker.findViewById(R.id.confirmAddSuggestionButton).performClick();
		assertTrue(picker.isFinishing());
		// receiveResult delivers the picker's result intent to onActivityResult, matched to the
		// request by pickerIntent.
		shadowOf(finalization).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		controller.resume();
		assertEquals("By the lake", pollTitle(finalization, 2).getText().toString());

		finalization.findViewById(R.id.descriptionEditFrame).performClick();
		((EditText) finalization.findViewById(R.id.currentTeamDescriptionEdit)).setText("Bring a blanket");
		// The first tap on the frame opens the description editor; this second tap closes it with
		// the typed text kept.
		finalization.findViewById(R.id.descriptionEditFrame).performClick();

		// Picking a suggestion redraws every poll: the set value and the edited description stay.
		pollFrame(finalization, 0).performClick();
		// Rows here carry the suggestion id as a boxed int tag, so an int is passed rather than a
		// string. findViewWithTag compares tags with equals.
		pollFrame(finalization, 0).findViewById(R.id.suggestionFrame).findViewWithTag(sunday).performClick();
		assertEquals("Sunday 10 January", pollTitle(finalization, 0).getText().toString());
		// The redraw must keep the place value set through the picker and hide its set button,
		// since a value now exists.
		assertTrue(pollTitle(finalization, 2).isShown());
		assertEquals("By the lake", pollTitle(finalization, 2).getText().toString());
		assertFalse(pollFrame(finalization, 2).findViewById(R.id.pollSet).isShown());
		assertEquals("Bring a blanket", ((TextView) finalization.findViewById(R.id.currentTeamDescription)).getText().toString());
		finalization.findViewById(R.id.validateFinalizationButton).performClick();
		waitUntil(() -> finalization.findViewById(R.id.congrats_explanation).getVisibility() == View.VISIBLE);
		// The arrow and the congrats text both show once the server has accepted the finalization.
		assertEquals(View.VISIBLE, finalization.findViewById(R.id.finalizationDoneArrow).getVisibility());

		JSONObject onServer = new JSONObject(post("api/teams/get", "api_key", key, "teamId", id));
		assertTrue(onServer.getBoolean("finalized"));
		assertEquals("Bring a blanket", onServer.getString("description"));
		// The date is stored without its time; the time is validated as its own poll and checked
		// on the next line.
		assertEquals("2027-01-10", onServer.getString("date_to_be"));
		assertEquals("20:00", validatedValue(onServer, 1));
		assertEquals("By the lake", validatedValue(onServer, 2));
	}

	/** Below API 11 there is no View.setAlpha: the dimming is an animation that stays at the value. */
	@Test
	public void dimmingBeforeApi11HoldsTheGivenAlpha() {
		View footer = new View(RuntimeEnvironment.getApplication());
		int sdk = Build.VERSION.SDK_INT;
		// GINGERBREAD_MR1 is API 10, so the helper takes its pre-11 branch.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.GINGERBREAD_MR1);
		try {
			DisplayHelpers.retroCompatibleSetAlpha(footer, 0.1f);
		} finally {
			// Restored in finally, so later tests see the real SDK_INT even if the helper throws.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		Transformation shown = new Transformation();
		// The fallback leaves an animation on the view; sampling it at the current time gives the
		// alpha it holds.
		footer.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), shown);
		assertEquals(0.1f, shown.getAlpha(), 0.001f);
	}

	private static ViewGroup pollFrame(FinalizationActivity finalization, int index) {
		// Each child of validatedPollsFrame is one poll's frame in poll order: here 0 is the date,
		// 1 the time and 2 the place.
		return (ViewGroup) ((ViewGroup) finalization.findViewById(R.id.validatedPollsFrame)).getChildAt(index);
	}

	private static TextView pollTitle(FinalizationActivity finalization, int index) {
		return pollFrame(finalization, index).findViewById(R.id.pollTitle);
	}

	/** The value of the poll's validated suggestion, null when none is. */
	private static String validatedValue(JSONObject team, int poll) throws Exception {
		JSONArray suggestions = team.getJSONArray("polls").getJSONObject(poll).getJSONArray("suggestions");
		// The first suggestion flagged validated wins; a poll with none gives null.
		for (int i = 0; i < suggestions.length(); i++)
			if (suggestions.getJSONObject(i).getBoolean("validated"))
				return suggestions.getJSONObject(i).getString("value");
		return null;
	}
}
