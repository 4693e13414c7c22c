/*
 * Launcher and popp screen that hosts PoppDetailFragment for the team in currentTeamId and lists
 * the stored teams in the sliding menu. Fragments, EventHelpers and NetworkHelpers call back into
 * its public methods and read its public fields, so currentTeamId, editMode and
 * votesRecapIsExtended are state shared with them. Each resume rebinds the shared push client's
 * events, draws the stored teams, follows a pending push target, subscribes to the current team's
 * channel and asks the server for all teams, whose answer calls onTeamsLoaded again. After that,
 * any bound push event asks the server for the current team, and its answer redraws the fragment
 * and menu.
 */
package com.torvirel.wepopp;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.appscumen.example.MySwitch;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.torvirel.wepopp.activities.creation.NewPoppActivity;
import com.torvirel.wepopp.activities.login.HomeActivity;
import com.torvirel.wepopp.fragments.PoppDetailFragment;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.EventHelpers;
import com.torvirel.wepopp.helpers.NetworkHelpers;
import com.torvirel.wepopp.helpers.SessionHelpers;
import com.torvirel.wepopp.structure.Poll;
import com.torvirel.wepopp.structure.Team;
import com.torvirel.wepopp.structure.WePopp;
import com.zenridex.android_pusher.Pusher;
import com.zenridex.android_pusher.PusherCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The launcher and the popp screen: PoppDetailFragment shows the current team, and the sliding
 * menu behind it lists the stored teams. Without a stored session it hands over to HomeActivity.
 */
public class MainActivity extends SlidingFragmentActivity implements PopupMenu.OnMenuItemClickListener {

	/**
	 * Id of the team shown; -1 or an id with no stored team shows nothing until a stored team is
	 * picked.
	 */
	public int currentTeamId;
	/**
	 * True while the popp is shown for editing; set from the header menu and cleared whenever
	 * another team is shown.
	 */
	public boolean editMode = false;
	/** Set by EventHelpers when an edit field changed or a suggestion was trashed. */
	public boolean didSomethinginEditMode = false;
	/**
	 * Whether the votes recap is unfolded; folded again on every team switch.
	 */
	public boolean votesRecapIsExtended = false;
	/** The add-suggestion switch slid last; checked again when the picker it opened has closed. */
	public MySwitch switchToDelock;
	/** The suggestion last long-pressed. */
	public Poll.Suggestion selectedSuggestion;

	/**
	 * The shared client from WePopp, taken again on every resume by bindPusher;
	 * listenToCurrentTeam uses this field, so bindPusher must have run first.
	 */
	private Pusher pusher;
	/**
	 * Channel last subscribed by listenToCurrentTeam, null before the first subscription.
	 */
	private String listenedChannel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any screen tracks, since WePopp.track needs it and this screen runs first. The
		// push service address too, before the first Pusher is built.
		((WePopp) getApplication()).mMixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		Pusher.host = getString(R.string.push_host);
		Pusher.port = getResources().getInteger(R.integer.push_port);

		// The activity finishes here, before any layout is set, so none of the views used later
		// are ever looked up without a session.
		if (!SessionHelpers.checkLogin(this)) {
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			return;
		}

		// The fragment draws its own header.
		getActionBar().hide();
		// -1 when started without the extra, as from the launcher; onTeamsLoaded then falls back
		// to the first stored team.
		currentTeamId = getIntent().getIntExtra("teamId", -1);

		setContentView(R.layout.activity_main);
		setBehindContentView(R.layout.sliding_menu);
		// A restored fragment is already in its frame.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.poppDetailFrame, new PoppDetailFragment()).commit();
		DisplayHelpers.setGlobalFont(this);
	}

	@Override
	public void onPause() {
		((WePopp) getApplication()).setIsAppRunning(false, this);
		super.onPause();
	}

	@Override
	public void onResume() {
		WePopp app = (WePopp) getApplication();
		app.setIsAppRunning(true, this);
		super.onResume();

		// Cleared after use, so only the first resume after the picker checks the switch.
		if (switchToDelock != null) {
			switchToDelock.setChecked(true);
			switchToDelock = null;
		}

		// The client may be a new one since the last resume.
		bindPusher();

		// The stored teams now, the server's when they come (onTeamsLoaded again).
		onTeamsLoaded();

		// Set by MyBroadcastReceiver when a push opened the app.
		if (app.shouldGoToTeamId != -1) {
			// switchTeam runs before the chat is opened, so the chat intent carries the pushed
			// team's id through currentTeamId.
			switchTeam(app.shouldGoToTeamId);
			if (app.shouldGoToTeamChat) {
				Intent chatIntent = new Intent(this, ChatActivity.class);
				chatIntent.putExtra("teamId", currentTeamId);
				startActivity(chatIntent);
			}
			// Reset so that a later resume does not jump to the same team again.
			app.shouldGoToTeamId = -1;
			app.shouldGoToTeamChat = false;
		}

		// Runs even when switchTeam above already subscribed; the old channel is left first, so
		// one subscription remains.
		listenToCurrentTeam();
		// The answer comes later on the main thread and calls onTeamsLoaded through
		// NetworkHelpers.
		new NetworkHelpers(this, NetworkHelpers.ALL_TEAMS).importData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finalization changes the team, so the fragment and the menu's team names are redrawn
		// from the stored teams.
		if (requestCode == EventHelpers.FINALIZATION_CODE)
			updateCurrentTeam(true);
	}

	/**
	 * The new popp button opens the creation flow; everything else goes to EventHelpers.
	 */
	public void clickHandle(View view) {
		if (view.getId() == R.id.newPoppButton) {
			startActivity(new Intent(this, NewPoppActivity.class));
		} else {
			EventHelpers EvH = new EventHelpers(this);
			EvH.clickHandle(view);
		}
	}

	/**
	 * The header popup EventHelpers opens from headerEditImage.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuEdit : {
				// The change flag is reset, so only changes made in this edit session count.
				editMode = true;
				didSomethinginEditMode = false;
				updateCurrentTeam(false);
				return true;
			}
			case R.id.menuFinalize : {
				goToFinalize();
				return true;
			}
			case R.id.menuInvite : {
				goToInvite();
				return true;
			}
		}
		// Any other item is left to the default handling.
		return false;
	}

	/**
	 * The stored team of currentTeamId, null when there is none.
	 */
	public Team currentTeam() {
		// SparseArray.get returns null for a key it does not hold, which covers -1.
		return ((WePopp) getApplication()).getTeams().get(currentTeamId);
	}

	/**
	 * Shows another team, out of edit mode and with its recap folded, and follows its channel.
	 */
	public void switchTeam(int teamId) {
		// currentTeamId must be set before the redraw and the subscription, which both read it.
		currentTeamId = teamId;
		editMode = false;
		votesRecapIsExtended = false;
		updateCurrentTeam(false);
		listenToCurrentTeam();
	}

	/**
	 * Redraws the fragment from the stored teams, and the menu's team rows when withMenu (a name
	 * may have changed).
	 */
	public void updateCurrentTeam(boolean withMenu) {
		if (withMenu)
			drawMenu();
		PoppDetailFragment fragment = (PoppDetailFragment) getSupportFragmentManager().findFragmentById(R.id.poppDetailFrame);
		fragment.redraw(fragment.getView());
		// The views redraw added have no font yet.
		DisplayHelpers.setGlobalFont(this);
	}

	/**
	 * Called once the stored teams are read or replaced by the server's. Keeps the current team
	 * when it is stored, else shows the first one; with no team at all the menu shows, so a popp
	 * can be created, until a team comes.
	 */
	public void onTeamsLoaded() {
		SparseArray<Team> teams = ((WePopp) getApplication()).getTeams();
		drawMenu();
		// E.g. currentTeamId -1 with teams stored under ids 7 and 12: currentTeam() is null,
		// keyAt(0) is the smallest key, 7, so team 7 is shown and the menu closes.
		if (currentTeam() == null && teams.size() > 0) {
			switchTeam(teams.keyAt(0));
			getSlidingMenu().showContent(false);
		} else {
			updateCurrentTeam(false);
		}
		// Checked apart from the branch above, which with no teams only redraws the empty
		// fragment.
		if (teams.size() == 0)
			getSlidingMenu().showMenu(false);
	}

	public void animateSuggestion(Poll.Suggestion suggestion) {
		((PoppDetailFragment) getSupportFragmentManager().findFragmentById(R.id.poppDetailFrame)).animateSuggestion(suggestion);
	}

	public void drawStatusSwitch(int status, View root) {
		((PoppDetailFragment) getSupportFragmentManager().findFragmentById(R.id.poppDetailFrame)).drawStatusSwitch(status, root);
	}

	/**
	 * FinalizationActivity gets the polls shown and the team as JSON; the popp is redrawn when it
	 * comes back.
	 */
	public void goToFinalize() {
		// Each poll goes as its toString text and the team likewise, so FinalizationActivity
		// receives only strings.
		ArrayList<String> pollsData = new ArrayList<String>();
		for (Poll poll : currentTeam().getPollsToShow())
			pollsData.add(poll.toString());

		Intent finalizeIntent = new Intent(this, FinalizationActivity.class);
		finalizeIntent.putStringArrayListExtra("pollsData", pollsData);
		finalizeIntent.putExtra("teamData", currentTeam().toString());
		finalizeIntent.putExtra("teamId", currentTeamId);
		// The request code ties back to onActivityResult, which redraws on return.
		startActivityForResult(finalizeIntent, EventHelpers.FINALIZATION_CODE);
	}

	public void goToInvite() {
		Intent inviteIntent = new Intent(this, InviteFriendsChoiceActivity.class);
		inviteIntent.putExtra("teamId", currentTeamId);
		// currentTeam() is looked up on each call; it must not be null here.
		inviteIntent.putExtra("teamName", currentTeam().name);
		inviteIntent.putExtra("teamUrl", currentTeam().url);
		startActivity(inviteIntent);
	}

	/**
	 * One row a stored team, tagged with its id for EventHelpers' SWITCH_TEAM case.
	 */
	private void drawMenu() {
		LinearLayout menuTeamsFrame = (LinearLayout) findViewById(R.id.menuTeamsFrame);
		// Rows are rebuilt from scratch, so removed or renamed teams leave no stale row.
		menuTeamsFrame.removeAllViews();
		SparseArray<Team> teams = ((WePopp) getApplication()).getTeams();
		for (int i = 0; i < teams.size(); i++) {
			TextView row = (TextView) getLayoutInflater().inflate(R.layout.menu_item, menuTeamsFrame, false);
			// The tag holds the team id as an Integer, read back when the row is clicked.
			row.setTag(teams.keyAt(i));
			row.setText(teams.valueAt(i).name);
			menuTeamsFrame.addView(row);
		}
	}

	/**
	 * The Pusher is shared, and ChatActivity replaces the bindings with its own, so they are set
	 * again on each resume. Every event handled refreshes the current team from the server.
	 */
	private void bindPusher() {
		pusher = ((WePopp) getApplication()).getPusher();
		// Clears every binding on the shared client, including those of another screen, before
		// binding this screen's.
		pusher.unbindAll();
		PusherCallback refresh = new PusherCallback() {
			@Override
			public void onEvent(String eventName, JSONObject eventData, String channelName) {
				HashMap<String, String> params = new HashMap<String, String>();
				// currentTeamId is read when an event arrives, not when bound, so after a
				// switchTeam the newly shown team is refreshed; the event's name, data and channel
				// are not used.
				params.put("teamId", currentTeamId + "");
				NetworkHelpers NH = new NetworkHelpers(MainActivity.this, NetworkHelpers.REFRESH_TEAM);
				NH.importData(params);
			}
		};
		for (String eventName : DisplayHelpers.getEventsHandled())
			pusher.bind(eventName, refresh);
	}

	/**
	 * Subscribes the client bound above to the current team's channel, leaving the one followed
	 * before. This goes to that client directly: WePopp.subscribePusherChannel builds another
	 * client while this one is still connecting, which would not have the bindings. The channel is
	 * left before subscribing too, as the client refuses a second subscription to a channel and
	 * another MainActivity may have made one.
	 */
	private void listenToCurrentTeam() {
		if (listenedChannel != null)
			pusher.unsubscribe(listenedChannel);
		// E.g. team 7 gives the channel team_7.
		listenedChannel = "team_" + currentTeamId;
		pusher.unsubscribe(listenedChannel);
		pusher.subscribe(listenedChannel);
	}

}
