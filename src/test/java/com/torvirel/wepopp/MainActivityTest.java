/*
 * Exercises the popp screen against the server. Each test makes accounts and teams through post,
 * starts MainActivity and waits until the named popp shows. It acts on the views, then polls the
 * server through server, serverSuggestion or myStatus until the change lands. Suggestion rows are
 * found by their id tags inside each poll of pollsFrame. Pushes are simulated with the push SDK's
 * broadcast, and the channel subscription is read by reflection into the screen's Pusher. The popp
 * helper always uses the single date DAY, so date lookups across tests use that value.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.torvirel.wepopp.activities.login.HomeActivity;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.SessionHelpers;
import com.torvirel.wepopp.structure.User;
import com.torvirel.wepopp.structure.WePopp;
import com.zenridex.android_pusher.Pusher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The popp screen: MainActivity with PoppDetailFragment, its menu, header popup and push. */
public class MainActivityTest extends AppTestBase {

	/**
	 * Computed once when the class loads: a week after the run date, as an ISO string. It is both
	 * the date sent on create and the value the date suggestion is looked up by.
	 */
	private static final String DAY = LocalDate.now().plusDays(7).toString();

	@Test
	public void poppScreenListsThePoppsShowsOneAndSwitches() throws Exception {
		String key = signedInAs("Alice");
		// Picnic is open (validated "0") with the place Park. Cinema, made below with "1", is
		// already fixed.
		JSONObject picnic = popp(key, "Picnic", "0", "Park");
		post("api/teams/edit", "api_key", key, "teamId", id(picnic), "name", "Picnic", "description", "Bring food");
		String carol = account("Carol");
		join(account("Bob"), picnic);
		join(carol, picnic);
		// Carol declines while Bob stays invited. The count below leaves Alice, the creator, out:
		// one of two has answered.
		post("api/members/status", "api_key", carol, "teamId", id(picnic), "status", "declined");
		popp(key, "Cinema", "1", "Rex");

		MainActivity main = start("Picnic");

		// The teams menu lists the popps in creation order.
		assertEquals(List.of("Picnic", "Cinema"), texts(main.findViewById(R.id.menuTeamsFrame)));
		assertEquals("Bring food", text(main, R.id.currentTeamDescription));
		// An open popp shows three polls: date, time and place.
		assertEquals(3, ((ViewGroup) main.findViewById(R.id.pollsFrame)).getChildCount());
		assertEquals("Park", ((TextView) row(main, suggestion(picnic, "Park")).findViewById(R.id.suggestionValue)).getText().toString());
		assertNotNull(row(main, suggestion(picnic, DAY)));
		// The time poll is a starting_time poll: its add switch reads that poll's own label.
		ViewGroup timePoll = (ViewGroup) ((ViewGroup) main.findViewById(R.id.pollsFrame)).getChildAt(1);
		assertEquals(main.getString(R.string.suggest_a_starting_time), ((Switch) timePoll.findViewById(R.id.addASuggestion)).getTextOn().toString());
		// Budget is not a poll of this popp, so its call to action is checked through the helpers
		// alone.
		assertEquals("Suggest a budget", main.getString(DisplayHelpers.getCall2Action(DisplayHelpers.getPollCodeExtended("budget"))));
		// The time poll has no suggestion yet.
		assertEquals(View.VISIBLE, main.findViewById(R.id.emptyPollsFrame).getVisibility());
		// Bob is still invited; Carol has answered.
		assertEquals("1 / 2 have answered", main.currentTeam().getMemberListForMenu(main));
		View members = main.findViewById(R.id.membersListFrame);
		// The member list stays hidden until its switch is tapped.
		assertFalse(members.isShown());
		main.findViewById(R.id.membersListSwitch).performClick();
		// Members are grouped under status headers, each followed by the names with that status.
		assertEquals(List.of("Attending", "Alice", "Invited", "Bob", "Declined", "Carol"), texts(members));

		((ViewGroup) main.findViewById(R.id.menuTeamsFrame)).getChildAt(1).performClick();
		// Switching popps reloads from the server, so the header is polled.
		waitUntil(() -> "Cinema".equals(text(main, R.id.currentTeamName)));
		assertTrue(texts(main.findViewById(R.id.validatedPollsFrame)).contains("Rex"));
		// A fixed popp shows its chosen values in validatedPollsFrame and hides the open polls.
		assertFalse(main.findViewById(R.id.pollsFrame).isShown());
	}

	@Test
	public void pullToRefreshReloadsFindPoppShowsAndHidesDisconnectLeaves() throws Exception {
		String key = signedInAs("Alice");
		JSONObject picnic = popp(key, "Picnic", "0", "Park");
		MainActivity main = start("Picnic");
		// The push would bring the change too: silenced, only the pull can.
		waitUntil(() -> listening(main, picnic));
		((WePopp) main.getApplication()).getPusher().unbindAll();
		// The name changes on the server only; the screen still reads Picnic until the pull brings
		// it.
		post("api/teams/edit", "api_key", key, "teamId", id(picnic), "name", "Picnic at noon", "description", "");

		PullToRefreshScrollView mainView = main.findViewById(R.id.mainView);
		pull(mainView);
		// The refresh starts as soon as the pull ends, before any server answer.
		assertTrue(mainView.isRefreshing());
		// Waiting on both the new name and the stopped spinner makes sure the reload has finished.
		waitUntil(() -> "Picnic at noon".equals(text(main, R.id.currentTeamName)) && !mainView.isRefreshing());

		main.findViewById(R.id.findPoppButton).performClick();
		assertTrue(main.findViewById(R.id.findPoppFrame).isShown());
		// Tapping the find-popp overlay closes it.
		main.findViewById(R.id.findPoppFrame).performClick();
		assertFalse(main.findViewById(R.id.findPoppFrame).isShown());

		main.findViewById(R.id.disconnect).performClick();
		// Disconnect clears the session and goes back to the landing screen.
		assertFalse(SessionHelpers.checkLogin(main));
		assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailedRefreshToastsAndStopsTheSpinner() throws Exception {
		popp(signedInAs("Alice"), "Picnic", "0", "Park");
		MainActivity main = start("Picnic");
		// The session key is swapped for one the server does not know, so the next refresh fails
		// while the shown popp stays.
		SessionHelpers.createSession("unknown", main);

		PullToRefreshScrollView mainView = main.findViewById(R.id.mainView);
		pull(mainView);
		waitUntil(() -> !mainView.isRefreshing());
		assertEquals(main.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals("Picnic", text(main, R.id.currentTeamName));
	}

	@Test
	public void voteOnSuggestionShowsAtOnceAndReachesTheServer() throws Exception {
		String key = signedInAs("Alice");
		JSONObject picnic = popp(key, "Picnic", "0", "Park");
		int park = suggestion(picnic, "Park");
		MainActivity main = start("Picnic");

		View row = row(main, park);
		ImageView thumb = row.findViewById(R.id.thumb);
		// The vote is drawn at once, before the server answers.
		thumb.performClick();
		assertEquals(R.drawable.thumb_selected, shadowOf(thumb.getDrawable()).getCreatedFromResId());
		assertEquals("1 vote", ((TextView) row.findViewById(R.id.suggestionVotesText)).getText().toString());
		// The bar's 300 ms animation to the new ratio.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// With one voter the ratio is 1 of 1, so the bar ends at 100 once its animation has run.
		assertEquals(100, ((ProgressBar) row.findViewById(R.id.suggestionBar)).getProgress());
		// The server is updated asynchronously, so the vote is polled for.
		waitUntil(() -> serverSuggestion(key, picnic, park).optBoolean("my_vote"));
		assertEquals(100, serverSuggestion(key, picnic, park).getInt("yes_answer_ratio"));
	}

	@Test
	public void statusAttendingDeclinedThenConfirmedIsDrawnAndStored() throws Exception {
		String alice = account("Alice");
		JSONObject picnic = popp(alice, "Picnic", "0", "Park");
		// Alice creates the popp and Bob is the signed-in member, so the screen shows Bob's view
		// of the status switch.
		String bob = signedInAs("Bob");
		join(bob, picnic);
		// The controller is kept so the screen can be paused and resumed after the finalization.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		waitUntil(() -> "Picnic".equals(text(main, R.id.currentTeamName)));
		Button left = main.findViewById(R.id.statusSwitchLeftButton);

		left.performClick();
		// The dark medium green background marks the left button as the chosen status.
		assertEquals(main.getColor(R.color.$darkMediumGreen), ((ColorDrawable) left.getBackground()).getColor());
		waitUntil(() -> "attending".equals(myStatus(bob, picnic)));

		main.findViewById(R.id.statusSwitchRightButton).performClick();
		assertTrue(main.findViewById(R.id.declinedMessage).isShown());
		waitUntil(() -> "declined".equals(myStatus(bob, picnic)));

		// Validating the date alone is enough to make the popp final, which turns the left choice
		// into Confirmed.
		post("api/teams/finalize", "api_key", alice, "teamId", id(picnic),
				"validatedSuggestionsIds", "[" + suggestion(picnic, DAY) + "]", "newSuggestions", "[]");
		// A pause and resume makes the screen pick up the finalization done on the server.
		controller.pause().resume();
		waitUntil(() -> "Confirmed".equals(left.getText().toString()));
		left.performClick();
		assertEquals(main.getColor(R.color.$darkMediumGreen), ((ColorDrawable) left.getBackground()).getColor());
		// Choosing Confirmed hides the declined message left from the earlier choice.
		assertFalse(main.findViewById(R.id.declinedMessage).isShown());
		waitUntil(() -> "confirmed".equals(myStatus(bob, picnic)));
	}

	@Test
	public void editPoppValidatesAsksBeforeQuittingAndTrashHides() throws Exception {
		String key = signedInAs("Alice");
		JSONObject picnic = popp(key, "Picnic", "0", "Park");
		MainActivity main = start("Picnic");

		popupItem(main, R.id.menuEdit);
		assertTrue(main.findViewById(R.id.currentTeamNameEdit).isShown());
		((TextView) main.findViewById(R.id.currentTeamNameEdit)).setText("Picnic by the lake");
		((TextView) main.findViewById(R.id.currentTeamDescriptionEdit)).setText("Bring food");
		main.findViewById(R.id.validateEdition).performClick();
		// The new name shows at once; the server is polled for the change.
		assertEquals("Picnic by the lake", text(main, R.id.currentTeamName));
		waitUntil(() -> server(key, picnic).optString("description").equals("Bring food"));
		assertEquals("Picnic by the lake", server(key, picnic).getString("name"));

		popupItem(main, R.id.menuEdit);
		((TextView) main.findViewById(R.id.currentTeamNameEdit)).setText("Other");
		main.findViewById(R.id.quitEditMode).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Quitting with an unsaved change asks first and stays in edit mode until answered.
		assertTrue(ask.isShowing() && main.editMode);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !main.editMode);
		// The positive answer leaves edit mode without saving Other, so the saved name comes back.
		assertEquals("Picnic by the lake", text(main, R.id.currentTeamName));

		popupItem(main, R.id.menuEdit);
		View park = row(main, suggestion(picnic, "Park"));
		park.findViewById(R.id.trash).performClick();
		// Trash only hides the row while editing. Quitting then asks again through a new dialog,
		// since a change is pending.
		assertEquals(View.GONE, park.getVisibility());
		main.findViewById(R.id.quitEditMode).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != ask && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void longPressCopiesDeletesAndKeepsTheLastDate() throws Exception {
		String key = signedInAs("Alice");
		JSONObject picnic = popp(key, "Picnic", "0", "Park");
		int park = suggestion(picnic, "Park");
		MainActivity main = start("Picnic");

		// Item 0 of the long-press menu copies the suggestion's value.
		longPressAndChoose(main, park, 0);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Park", clipboard.getText().toString());

		// Item 1 deletes it: the row goes at once, and the server is polled.
		longPressAndChoose(main, park, 1);
		assertNull(row(main, park));
		// The comma after the id keeps, for example, id 12 from matching 123.
		waitUntil(() -> !server(key, picnic).toString().contains("\"suggestion_id\":" + park + ","));

		int day = suggestion(picnic, DAY);
		// The only date of the date poll cannot be deleted: a dialog titled cant_delete_suggestion
		// comes up and the row stays.
		longPressAndChoose(main, day, 1);
		assertEquals(main.getString(R.string.cant_delete_suggestion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNotNull(row(main, day));
	}

	@Test
	public void aMemberMayNeitherEditThePoppNorDeleteOthersSuggestions() throws Exception {
		JSONObject picnic = popp(account("Alice"), "Picnic", "0", "Park");
		join(signedInAs("Bob"), picnic);
		MainActivity main = start("Picnic");

		row(main, suggestion(picnic, "Park")).findViewById(R.id.suggestionInfos).performLongClick();
		// A member's long-press menu has a single item, where the creator's has copy and delete.
		assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		main.findViewById(R.id.headerEditImage).performClick();
		// The header popup has no edit item for a member.
		assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menuEdit));
	}

	@Test
	public void pushOpensThePoppsChatOrThePopp() throws Exception {
		String key = signedInAs("Alice");
		JSONObject picnic = popp(key, "Picnic", "0", "Park");
		JSONObject cinema = popp(key, "Cinema", "0", "Rex");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		waitUntil(() -> "Picnic".equals(text(main, R.id.currentTeamName)));

		// The push arrives while paused, and the screen acts on it when resumed.
		controller.pause();
		push(main, "{\"other\":{\"team_id\":" + id(cinema) + ",\"should_go_to\":\"chat\"}}");
		controller.resume();
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// should_go_to chat opens ChatActivity for that team and also switches the shown popp to
		// it.
		assertEquals(cinema.getInt("team_id"), chat.getIntExtra("teamId", -1));
		assertEquals("Cinema", text(main, R.id.currentTeamName));

		controller.pause();
		push(main, "{\"other\":{\"team_id\":" + id(picnic) + "}}");
		controller.resume();
		// Without should_go_to the push only switches the shown popp; no screen is started.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Picnic", text(main, R.id.currentTeamName));
	}

	@Test
	public void anotherMembersChangeComesThroughThePush() throws Exception {
		JSONObject picnic = popp(signedInAs("Alice"), "Picnic", "0", "Park");
		int park = suggestion(picnic, "Park");
		String bob = account("Bob");
		join(bob, picnic);
		MainActivity main = start("Picnic");
		// The screen must be subscribed to the team's channel first, or Bob's vote would not reach
		// it.
		waitUntil(() -> listening(main, picnic));

		// Bob votes on the server directly; nothing pulls, so only the push can update the row.
		post("api/votes/toggle", "api_key", bob, "suggestionId", "" + park);
		waitUntil(() -> "1 vote".equals(((TextView) row(main, park).findViewById(R.id.suggestionVotesText)).getText().toString()));
		// The row's member list names who voted for the suggestion.
		assertEquals(List.of("Bob"), texts(row(main, park).findViewById(R.id.membersListFrame)));
	}

	/** A member's data may lack the name and the Facebook id: the avatar is then a plain circle. */
	@Test
	public void aMemberWithoutNameOrFacebookIdGetsADrawnAvatar() throws Exception {
		ImageView avatar = new ImageView(RuntimeEnvironment.getApplication());
		// One member has only an id and the other a name without a Facebook id. getBitmap, with a
		// null first argument, returns a bitmap for both.
		assertNotNull(new User(new JSONObject().put("user_id", 7)).getBitmap(null, avatar));
		assertNotNull(new User(new JSONObject().put("user_id", 8).put("name", "Zoe")).getBitmap(null, avatar));
	}

	// ---- helpers

	/** A popp on DAY with places given by name; validated "1" makes it a fixed, finalized event. */
	private static JSONObject popp(String key, String name, String validated, String... places) throws Exception {
		JSONArray placesJson = new JSONArray();
		// Each place goes to the server as an object with its value.
		for (String place : places)
			placesJson.put(new JSONObject().put("value", place));
		return new JSONObject(post("api/teams/create", "api_key", key, "name", name, "team_nature", "food",
				"dates", "[\"" + DAY + "\"]", "team_is_validated", validated, "places", placesJson.toString()));
	}

	private static String id(JSONObject team) throws Exception {
		// The team_id as a string, the form post takes its values in.
		return "" + team.getInt("team_id");
	}


	/** The id of the team's suggestion with that value. */
	private static int suggestion(JSONObject team, String value) throws Exception {
		// All polls are searched, and the first suggestion with that value wins.
		JSONArray polls = team.getJSONArray("polls");
		for (int i = 0; i < polls.length(); i++) {
			JSONArray suggestions = polls.getJSONObject(i).getJSONArray("suggestions");
			for (int j = 0; j < suggestions.length(); j++) {
				if (suggestions.getJSONObject(j).getString("value").equals(value))
					return suggestions.getJSONObject(j).getInt("suggestion_id");
			}
		}
		// Thrown as an AssertionError, so a missing value fails the test instead of erroring.
		throw new AssertionError("no suggestion " + value);
	}

	/** The team as the server gives it to that account now. */
	private static JSONObject server(String key, JSONObject team) {
		// Checked exceptions are wrapped so this can run inside waitUntil lambdas.
		try {
			return new JSONObject(post("api/teams/get", "api_key", key, "teamId", id(team)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static JSONObject serverSuggestion(String key, JSONObject team, int suggestionId) {
		// opt lookups give defaults for absent fields.
		JSONArray polls = server(key, team).optJSONArray("polls");
		for (int i = 0; i < polls.length(); i++) {
			JSONArray suggestions = polls.optJSONObject(i).optJSONArray("suggestions");
			for (int j = 0; j < suggestions.length(); j++) {
				if (suggestions.optJSONObject(j).optInt("suggestion_id") == suggestionId)
					return suggestions.optJSONObject(j);
			}
		}
		// An empty object when the suggestion is gone, so optBoolean reads false and waitUntil
		// keeps polling.
		return new JSONObject();
	}

	private static String myStatus(String key, JSONObject team) {
		JSONObject now = server(key, team);
		JSONArray members = now.optJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			// my_user_id in the team response names the account the key belongs to.
			if (members.optJSONObject(i).optLong("user_id") == now.optLong("my_user_id"))
				return members.optJSONObject(i).optString("status");
		}
		// Null when that account is not among the members.
		return null;
	}

	/** The launcher as Android starts it, once the server's popps are shown. */
	private static MainActivity start(String shownName) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup runs the full lifecycle, but the popps come from the server later, so the header
		// is polled.
		waitUntil(() -> shownName.equals(text(main, R.id.currentTeamName)));
		return main;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The texts of root's visible descendants, in order (root's own visibility aside). */
	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		// Root's own text is added whatever its visibility. Children are followed only when
		// VISIBLE, so INVISIBLE and GONE subtrees are skipped whole.
		if (root instanceof TextView)
			texts.add(((TextView) root).getText().toString());
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View child = ((ViewGroup) root).getChildAt(i);
			if (child.getVisibility() == View.VISIBLE)
				texts.addAll(texts(child));
		}
		return texts;
	}

	/** A suggestion's row (polls and suggestions are both tagged with ids, so looked for per poll). */
	private static View row(MainActivity main, int suggestionId) {
		ViewGroup polls = main.findViewById(R.id.pollsFrame);
		for (int i = 0; i < polls.getChildCount(); i++) {
			// The tag is the id as a string. Searching each poll's suggestionFrame keeps a poll
			// tagged with the same number from being matched.
			View row = polls.getChildAt(i).findViewById(R.id.suggestionFrame).findViewWithTag("" + suggestionId);
			if (row != null)
				return row;
		}
		// Null when no poll has the row, as after a delete.
		return null;
	}

	/** Opens the header popup as the user does, then picks the item. */
	private static void popupItem(MainActivity main, int itemId) {
		main.findViewById(R.id.headerEditImage).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = popup.getMenu().findItem(itemId);
		// The item is passed to the activity's onMenuItemClick directly, as the popup's listener
		// would.
		main.onMenuItemClick(item);
	}

	private static void longPressAndChoose(MainActivity main, int suggestionId, int choice) {
		row(main, suggestionId).findViewById(R.id.suggestionInfos).performLongClick();
		// clickOnItem picks by position in the dialog's list: 0 copies and 1 deletes for the
		// creator.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	/** A finger pulling the screen down from its top. */
	private static void pull(View view) {
		long time = SystemClock.uptimeMillis();
		// Down at y 10, then moves in 20 px steps up to 990 (50 moves), then up at 1000. All
		// events share one time.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 10; y <= 1000; y += 20)
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 1000, 0));
	}

	/** Whether the push client the screen bound has its subscription to the team's channel. */
	private static boolean listening(MainActivity main, JSONObject team) {
		try {
			// Private fields are read by reflection: MainActivity's pusher, then that Pusher's
			// client, whose channels are named team_ plus the id.
			Field pusher = MainActivity.class.getDeclaredField("pusher");
			Field client = Pusher.class.getDeclaredField("client");
			pusher.setAccessible(true);
			client.setAccessible(true);
			com.pusher.client.channel.Channel channel = ((com.pusher.client.Pusher) client.get(pusher.get(main)))
					.getChannel("team_" + team.getInt("team_id"));
			// A channel that exists but is not yet subscribed counts as not listening.
			return channel != null && channel.isSubscribed();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The push SDK's broadcast of a push with that payload. */
	private static void push(Context context, String data) {
		// The broadcast the push SDK sends for an incoming push, with the payload in its data
		// extra.
		Intent intent = new Intent("com.parse.push.intent.RECEIVE");
		intent.putExtra("com.parse.Data", data);
		context.sendBroadcast(intent);
		// Idling lets the screen's receiver handle the push before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
