/*
 * Tests adding suggestions to a popp's date, place and starting-time polls. Each test first calls
 * popp, which signs in a new account, creates a popp through the server API and keeps its key and
 * team id in fields read by poll, pollView and suggestions. popp also waits until the wanted poll
 * is drawn on the launcher. slideAddSwitch then slides that poll's add switch, pauses the launcher
 * and returns the picker's intent, from which each picker is built. Results are checked on the
 * server through suggestions and on screen through the tags on the poll and suggestion views.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appscumen.example.MySwitch;
import com.torvirel.wepopp.add_suggestion.DatePickActivity;
import com.torvirel.wepopp.add_suggestion.NewPollActivity;
import com.torvirel.wepopp.add_suggestion.TimePickActivity;
import com.torvirel.wepopp.helpers.SessionHelpers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Adding suggestions to a popp's polls from the popp screen, through each poll's picker. */
public class SuggestionsTest extends AppTestBase {

	/**
	 * Set by popp and read by poll on every server query; JUnit builds a fresh instance for each
	 * test, so each test must call popp before any other helper.
	 */
	private String key;
	private int teamId;

	@Test
	public void aDateAddedFromThePoppIsOnTheServerOnceAndShown() throws Exception {
		ActivityController<MainActivity> main = popp("date");
		Intent next = slideAddSwitch(main, "date");
		assertEquals(DatePickActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<DatePickActivity> pickerController = Robolectric.buildActivity(DatePickActivity.class, next).setup();
		DatePickActivity picker = pickerController.get();

		// This day differs from the popp's own date, which popp sets one day ahead, so the two
		// don't share a day.
		String day = dayFromToday(5);
		// The cells' onClick method, called directly: under Robolectric the inflater they come
		// from (the base context's) belongs to the application, where android:onClick finds nothing.
		picker.clickOnCalendar(dayCell(picker, day));
		// Back from another screen: the same 50 weeks, and the picked day kept.
		pickerController.pause().resume();
		assertEquals(50, ((ViewGroup) picker.findViewById(R.id.weeksFrame)).getChildCount());
		picker.findViewById(R.id.confirmAddSuggestionButton).performClick();
		waitUntil(picker::isFinishing);
		// Resumed here because slideAddSwitch paused it; the assertions below read its views
		// afterwards.
		main.resume();

		List<JSONObject> added = suggestions("date", day);
		assertEquals(1, added.size());
		View suggestionsShown = pollView(main.get(), "date").findViewById(R.id.suggestionFrame);
		// Suggestion views are tagged with their id as a String, hence the concatenation with an
		// empty string before findViewWithTag.
		assertNotNull(suggestionsShown.findViewWithTag("" + added.get(0).getInt("suggestion_id")));
		assertTrue(pollSwitch(main.get(), "date").isChecked());
	}

	@Test
	public void aTypedSuggestionAndASearchedPlaceAreOnTheServer() throws Exception {
		ActivityController<MainActivity> main = popp("place");
		NewPollActivity typing = Robolectric.buildActivity(NewPollActivity.class, slideAddSwitch(main, "place")).setup().get();
		((TextView) typing.findViewById(R.id.promptSuggestion)).setText("At Sam's");
		typing.findViewById(R.id.confirmAddSuggestionButton).performClick();
		waitUntil(() -> !suggestions("place", "At Sam's").isEmpty());
		// Resumed so the next slideAddSwitch can pause it again, as when a user returns to the
		// popp.
		main.resume();

		NewPollActivity searching = Robolectric.buildActivity(NewPollActivity.class, slideAddSwitch(main, "place")).setup().get();
		((TextView) searching.findViewById(R.id.promptSuggestion)).setText("lucioles");
		ViewGroup places = searching.findViewById(R.id.placesDisplayLayout);
		waitUntil(() -> places.getChildCount() > 0);
		TextView place = places.findViewById(R.id.autocompleteItemLayout);
		assertEquals("Bar des Lucioles, 31 Rue du Moulin, Paris", place.getText().toString());
		place.performClick();
		waitUntil(() -> !suggestions("place", "Bar des Lucioles").isEmpty());

		assertEquals("pl05", suggestions("place", "Bar des Lucioles").get(0).getJSONObject("suggestion_content").getString("google_place_id"));
		assertEquals(1, suggestions("place", "At Sam's").size());
	}

	/** A rotation destroys the place picker without finishing it: its location updates stop too. */
	@Test
	public void aRotatedPlacePickerStopsFollowingTheLocation() throws Exception {
		ActivityController<MainActivity> main = popp("place");
		ActivityController<NewPollActivity> picker = Robolectric.buildActivity(NewPollActivity.class, slideAddSwitch(main, "place")).setup();
		ShadowLocationManager location = shadowOf((LocationManager) picker.get().getSystemService(Context.LOCATION_SERVICE));
		assertFalse(location.getLocationUpdateListeners().isEmpty());

		picker.recreate();
		assertTrue(location.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aPickedTimeIsOnTheServer() throws Exception {
		ActivityController<MainActivity> main = popp("starting_time");
		TimePickActivity picker = Robolectric.buildActivity(TimePickActivity.class, slideAddSwitch(main, "starting_time")).setup().get();

		// In both lists the row index is the value plus 2, and the minute list has one row per 5
		// minutes: hour 19 is row 21 and minute 30 is row 30 / 5 + 2 = 8, which the label reads as
		// 7:30 PM.
		centre(picker.findViewById(R.id.pickHour), 19 + 2);
		centre(picker.findViewById(R.id.pickMinute), 30 / 5 + 2);
		TextView label = picker.findViewById(R.id.promptSuggestion);
		assertEquals("7:30 PM", label.getText().toString());
		picker.findViewById(R.id.confirmAddSuggestionButton).performClick();
		waitUntil(picker::isFinishing);

		assertEquals(1, suggestions("starting_time", "7:30 PM").size());
	}

	@Test
	public void aRefusedSuggestionLeavesThePickerWithItsButtonBack() throws Exception {
		ActivityController<MainActivity> main = popp("starting_time");
		TimePickActivity picker = Robolectric.buildActivity(TimePickActivity.class, slideAddSwitch(main, "starting_time")).setup().get();
		// The server no longer knows this device's key.
		SessionHelpers.createSession("forgotten", RuntimeEnvironment.getApplication());

		View confirm = picker.findViewById(R.id.confirmAddSuggestionButton);
		confirm.performClick();
		// Hidden as soon as the click lands, before the server answers.
		assertEquals(View.INVISIBLE, confirm.getVisibility());
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		// On a refused request the picker shows the no-connection message, brings the button back,
		// hides the spinner and stays open.
		assertEquals(picker.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, confirm.getVisibility());
		assertEquals(View.GONE, picker.findViewById(R.id.spinner).getVisibility());
		assertFalse(picker.isFinishing());
	}

	/** A new account's popp with a date, on the popp screen once its poll of that category is drawn. */
	private ActivityController<MainActivity> popp(String category) throws Exception {
		key = signedInAs("Dana");
		// The popp gets one date, a day ahead, and an empty place list.
		teamId = new JSONObject(post("api/teams/create", "api_key", key, "name", "Dinner", "team_nature", "food",
				"dates", "[\"" + dayFromToday(1) + "\"]", "team_is_validated", "0", "places", "[]")).getInt("team_id");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// pollView gives null until the launcher has drawn a view tagged with this poll's id.
		waitUntil(() -> pollView(main.get(), category) != null);
		return main;
	}

	/** Slides the poll's add switch as the user does, and leaves the popp screen for the picker. */
	private Intent slideAddSwitch(ActivityController<MainActivity> main, String category) {
		pollSwitch(main.get(), category).setChecked(false);
		main.pause();
		// getNextStartedActivity removes the intent from the shadow's queue, so each slide's
		// intent is read exactly once.
		return shadowOf(main.get()).getNextStartedActivity();
	}

	private MySwitch pollSwitch(MainActivity main, String category) {
		return pollView(main, category).findViewById(R.id.addASuggestion);
	}

	/** The drawn poll of that category (polls are tagged with their id). */
	private View pollView(MainActivity main, String category) {
		ViewGroup polls = main.findViewById(R.id.pollsFrame);
		try {
			// The poll id comes from the server on every call; tags are compared as Strings, so
			// the int is concatenated into one.
			String pollId = "" + poll(category).getInt("poll_id");
			for (int i = 0; i < polls.getChildCount(); i++) {
				if (pollId.equals(polls.getChildAt(i).getTag()))
					return polls.getChildAt(i);
			}
		} catch (Exception e) {
			// Checked exceptions are wrapped; the AssertionError from poll is an Error, not an
			// Exception, so it passes through uncaught.
			throw new RuntimeException(e);
		}
		// Null when no drawn poll carries the id yet, which popp waits past; pollSwitch would
		// throw on a null view.
		return null;
	}

	private JSONObject poll(String category) throws Exception {
		JSONArray polls = new JSONObject(post("api/teams/get", "api_key", key, "teamId", "" + teamId)).getJSONArray("polls");
		for (int i = 0; i < polls.length(); i++) {
			if (polls.getJSONObject(i).getString("poll_category").equals(category))
				return polls.getJSONObject(i);
		}
		throw new AssertionError("no " + category + " poll");
	}

	/** The server's suggestions of the poll with that value. */
	private List<JSONObject> suggestions(String category, String value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		try {
			JSONArray suggestions = poll(category).getJSONArray("suggestions");
			for (int i = 0; i < suggestions.length(); i++) {
				// Exact match on the value; no match gives an empty list, which the tests treat as
				// not yet saved.
				if (suggestions.getJSONObject(i).getString("value").equals(value))
					found.add(suggestions.getJSONObject(i));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return found;
	}

	private static String dayFromToday(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		// Calendar.add rolls over month and year ends; the yyyy-MM-dd form is the one sent to the
		// server and the one dayCell compares.
		return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
	}

	/** The calendar's cell of that day (cells are tagged with their date). */
	private static View dayCell(DatePickActivity picker, String day) {
		ViewGroup weeks = picker.findViewById(R.id.weeksFrame);
		for (int i = 0; i < weeks.getChildCount(); i++) {
			ViewGroup week = (ViewGroup) weeks.getChildAt(i);
			for (int j = 0; j < week.getChildCount(); j++) {
				// Each cell's tag is a Date formatted in the same pattern; a tag of another type
				// would throw ClassCastException here.
				if (day.equals(new SimpleDateFormat("yyyy-MM-dd").format((Date) week.getChildAt(j).getTag())))
					return week.getChildAt(j);
			}
		}
		throw new AssertionError("no cell for " + day);
	}

	/** Scrolls the list until the row is in its middle, as the picker itself snaps it. */
	private static void centre(ListView list, int position) {
		int rowHeight = list.getChildAt(0).getHeight();
		// Offsetting the row's top by half the spare height centres it: a 500-pixel list with
		// 100-pixel rows puts the row's top at 200, so it spans 200 to 300.
		list.setSelectionFromTop(position, (list.getHeight() - rowHeight) / 2);
		// Idling the main looper lets pending scroll handling run before the label is read.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
