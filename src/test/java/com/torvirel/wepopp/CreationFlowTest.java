/*
 * Walks the popp creation screens in order, from nature and name through days, times and places to
 * the summary. Each screen is built from the intent the previous one started. The test then checks
 * what the server stored and that the popp screen shows the result. Further tests cover rotation,
 * a time at midnight, and text watchers surviving a resume. Robolectric's main looper is advanced
 * by hand: idle runs posted work, and timed idling covers screens that delay their work or
 * animate.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torvirel.wepopp.activities.creation.CalendarActivity;
import com.torvirel.wepopp.activities.creation.NewPollsActivity;
import com.torvirel.wepopp.activities.creation.NewPoppActivity;
import com.torvirel.wepopp.activities.creation.NewPoppFinalActivity;
import com.torvirel.wepopp.activities.creation.TimePickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class CreationFlowTest extends AppTestBase {

	@Test
	public void createAPoppThroughEveryScreen() throws Exception {
		String key = signedInAs("Alice");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.newPoppButton).performClick();

		// Nature: Drink, then a name.
		NewPoppActivity nature = next(main, NewPoppActivity.class);
		ViewGroup natures = nature.findViewById(R.id.newPoppGrid);
		// Cell 1 of the grid is the Drink nature, as the name hint below confirms.
		natures.getChildAt(1).performClick();
		// Lets the step change play out before the name field's visibility is checked.
		animate();
		EditText name = nature.findViewById(R.id.newPoppName);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals("Drink", name.getHint().toString());
		name.setText("Friday drinks");
		nature.findViewById(R.id.headerNextButton).performClick();

		// Days: none picked asks for one; two picked, one taken back.
		CalendarActivity calendar = next(nature, CalendarActivity.class);
		TextView datesNb = calendar.findViewById(R.id.CalendarDisplayDatesNb);
		// Going on with no day picked keeps this screen and asks for a date.
		calendar.findViewById(R.id.headerNextButton).performClick();
		assertEquals("Choose at least one date", datesNb.getText().toString());
		ViewGroup days = calendar.findViewById(R.id.calendarGrid);
		days.getChildAt(3).performClick();
		days.getChildAt(4).performClick();
		assertEquals("You selected 2 dates", datesNb.getText().toString());
		// A second click on the same day takes it back; the count text updates only after the
		// looper runs.
		days.getChildAt(4).performClick();
		idle();
		assertEquals("You selected 1 date", datesNb.getText().toString());
		calendar.findViewById(R.id.headerNextButton).performClick();

		// Times: select the day, add 20:00; the same time again is refused.
		TimePickerActivity times = next(calendar, TimePickerActivity.class);
		View add = times.findViewById(R.id.addTime);
		// Adding stays disabled until a day is selected.
		assertFalse(add.isEnabled());
		ViewGroup dayList = times.findViewById(R.id.dateList);
		assertEquals(2, dayList.getChildCount());
		dayList.getChildAt(1).findViewById(R.id.dateListDay).performClick();
		TimePicker picker = times.findViewById(R.id.timePicker);
		picker.setCurrentHour(20);
		picker.setCurrentMinute(0);
		assertTrue(add.isEnabled());
		add.performClick();
		idle();
		ViewGroup addedTimes = dayList.getChildAt(1).findViewById(R.id.dateListTimes);
		assertEquals(1, addedTimes.getChildCount());
		// The same day and time would now be a duplicate, so the button turns off and the message
		// says so.
		assertFalse(add.isEnabled());
		assertEquals("already added to 1", ((TextView) times.findViewById(R.id.messageMiddle)).getText().toString());
		// Even when the click is forced, the second add leaves a single time on the day.
		add.performClick();
		idle();
		assertEquals(1, ((ViewGroup) dayList.getChildAt(1).findViewById(R.id.dateListTimes)).getChildCount());
		times.findViewById(R.id.headerNextButton).performClick();

		// Places: a searched one and a typed one, the typed one deleted.
		NewPollsActivity places = next(times, NewPollsActivity.class);
		EditText place = places.findViewById(R.id.suggestionPlace);
		place.setText("Lanterne");
		// type() lets the field's delayed watchers run so that the search request starts.
		type();
		ViewGroup results = places.findViewById(R.id.placesDisplayLayout);
		// Waits for the search reply to list one result; clicking that result adds the place.
		waitUntil(() -> results.getChildCount() == 1);
		results.getChildAt(0).performClick();
		place.setText("Grandma's garden");
		type();
		// A typed place with no search result is added through the confirm button.
		places.findViewById(R.id.confirmAddSuggestionButton).performClick();
		idle();
		ViewGroup added = places.findViewById(R.id.autoCompleteAdded);
		assertEquals(2, added.getChildCount());
		assertEquals("Grandma's garden", ((TextView) added.getChildAt(1).findViewById(R.id.firstLine)).getText().toString());
		assertEquals(View.GONE, places.findViewById(R.id.headerNextButton).getVisibility());
		// Deleting the typed place leaves the searched one as the only entry.
		added.getChildAt(1).findViewById(R.id.iconDelete).performClick();
		idle();
		assertEquals(1, added.getChildCount());
		assertEquals("Cafe Lanterne", ((TextView) added.getChildAt(0).findViewById(R.id.firstLine)).getText().toString());
		places.findViewById(R.id.headerNextButton).performClick();

		// Summary, then validate.
		NewPoppFinalActivity last = next(places, NewPoppFinalActivity.class);
		assertEquals("Friday drinks", text(last, R.id.promptTitle));
		// Only the time is checked exactly, because the day shown depends on the date the test
		// runs.
		assertTrue(text(last, R.id.promptCalendar).endsWith(", 20:00"));
		assertEquals("Cafe Lanterne", text(last, R.id.promptPlace));
		// The address comes from the picked search result.
		assertEquals("4 Place du Marche, Paris", text(last, R.id.promptPlaceAddress));
		last.findViewById(R.id.validatePoppCreation).performClick();
		// A one-slot array lets the lambda keep the intent, because getNextStartedActivity hands
		// out each intent only once.
		Intent[] shown = new Intent[1];
		waitUntil(() -> (shown[0] = shadowOf(last).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), shown[0].getComponent().getClassName());

		JSONObject team = new JSONArray(post("api/teams/all", "api_key", key)).getJSONObject(0);
		assertEquals("Friday drinks", team.getString("name"));
		// The stored nature is lower case, unlike the on-screen label.
		assertEquals("drink", team.getString("team_nature"));
		String polls = team.getJSONArray("polls").toString();
		// The deleted typed place must not reach the polls; the polls text doubles as the failure
		// message.
		assertTrue(polls, polls.contains("20:00") && polls.contains("Cafe Lanterne") && !polls.contains("Grandma"));

		MainActivity shownMain = Robolectric.buildActivity(MainActivity.class, shown[0]).setup().get();
		TextView teamName = shownMain.findViewById(R.id.currentTeamName);
		waitUntil(() -> "Friday drinks".contentEquals(teamName.getText()));
	}

	@Test
	public void rotatingRelaysOutTheNaturesAndKeepsCalendarTapsShown() throws Exception {
		signedInAs("Alice");
		Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<NewPoppActivity> nature = Robolectric.buildActivity(NewPoppActivity.class).setup();
		idle();
		GridView natures = nature.get().findViewById(R.id.newPoppGrid);

		// The cells share the new grid height between the landscape rows.
		rotate(nature, "+land");
		assertEquals(3, natures.getNumColumns());
		// The grid's height is split between two landscape rows, less one pixel, so a 1000-pixel
		// grid gives cells of 499.
		assertEquals(natures.getHeight() / 2 - 1, nature.get().cellHeight);
		// Step two keeps its single column.
		natures.getChildAt(1).performClick();
		animate();
		rotate(nature, "+port");
		assertEquals(1, natures.getNumColumns());

		nature.get().findViewById(R.id.headerSkipButton).performClick();
		ActivityController<CalendarActivity> calendar = Robolectric.buildActivity(CalendarActivity.class,
				shadowOf(nature.get()).getNextStartedActivity()).setup();
		rotate(calendar, "+land");
		ViewGroup days = calendar.get().findViewById(R.id.calendarGrid);
		days.getChildAt(3).performClick();
		idle();
		// White text marks the tapped day as selected, even after the landscape relayout.
		assertEquals(calendar.get().getColor(R.color.$white), ((TextView) days.getChildAt(3)).getCurrentTextColor());
	}

	@Test
	public void aTimeAtMidnightStaysOnItsDay() throws Exception {
		signedInAs("Alice");
		Robolectric.buildActivity(MainActivity.class).setup();
		// One entry is three days ahead at 00:00:00.001, and its clone is the same day at exactly
		// 00:00:00.000; both go to the summary.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 3);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 1);
		Calendar midnight = (Calendar) day.clone();
		midnight.set(Calendar.MILLISECOND, 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewPoppFinalActivity.class).putExtra("natureId", "Drink")
				.putExtra("teamName", "Late drinks").putExtra("size", 1).putExtra("nbPlaces", 0).putExtra("listOfPlaces", "[]")
				.putExtra("sDatesTime", new ArrayList<Calendar>(Arrays.asList(day, midnight)));

		NewPoppFinalActivity last = Robolectric.buildActivity(NewPoppFinalActivity.class, intent).setup().get();
		// The summary reads that day itself with 00:00, not the day before, and the format uses
		// the default locale's full month name.
		assertEquals(new SimpleDateFormat("dd MMMMM yyyy").format(day.getTime()) + ", 00:00", text(last, R.id.promptCalendar));
	}

	/** Each resume of the places screen leaves one watcher per field, so one request per change. */
	@Test
	public void thePlaceFieldsKeepOneWatcherAcrossResumes() throws Exception {
		signedInAs("Alice");
		Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<NewPollsActivity> places = Robolectric.buildActivity(NewPollsActivity.class).setup();
		EditText place = places.get().findViewById(R.id.suggestionPlace);
		// Counted after setup, so that only watchers added by the resume would change the numbers.
		int placeWatchers = watchers(place);
		int promptWatchers = watchers(places.get().suggestionPrompt);

		places.pause().resume();
		assertEquals(placeWatchers, watchers(place));
		assertEquals(promptWatchers, watchers(places.get().suggestionPrompt));
	}

	private static int watchers(TextView field) {
		// mListeners is TextView's private list of text watchers, read through Robolectric's
		// reflection helper.
		return ((List<?>) ReflectionHelpers.getField(field, "mListeners")).size();
	}

	/** The device turned to that orientation, as the screen's declared configuration change. */
	private static void rotate(ActivityController<?> controller, String orientation) {
		// The + qualifier changes only the orientation and keeps the rest of the configuration.
		RuntimeEnvironment.setQualifiers(orientation);
		// Callers read views fetched before rotating, so the activity has to handle the change in
		// place.
		controller.configurationChange();
		idle();
	}

	/** The screen the activity started last, started as the app starts it. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity pops the intent, so each started screen can be taken only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, and the idle afterwards runs whatever those steps
		// posted.
		T started = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return started;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The places screen's text watchers act 1 ms later, one after the other. */
	private static void type() {
		// Each 2 ms round runs the tasks due by then, including the 1 ms ones the previous round
		// posted, so three rounds let the chained watchers finish.
		for (int i = 0; i < 3; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
	}

	private static void animate() {
		// Advances the main looper clock by 400 ms so that a step change animated on click can
		// play out before its result is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}
}
