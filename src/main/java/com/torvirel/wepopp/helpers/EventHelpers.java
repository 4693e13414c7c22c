/*
 * Turns taps from several screens into app actions. A tapped view's id is first mapped by
 * factorize, and clickHandle then switches on that id. Each branch checks which activity hosts the
 * helper, then updates local model objects and views, starts another screen, records a tracking
 * event through the application object, or passes request fields to NetworkHelpers. One params map
 * per instance gathers those fields across clicks. The static helpers build a device identifier,
 * search a view tree by tag, and start an account-creation request.
 */
package com.torvirel.wepopp.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.appscumen.example.MySwitch;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.torvirel.wepopp.ChatActivity;
import com.torvirel.wepopp.GMapActivity;
import com.torvirel.wepopp.MainActivity;
import com.torvirel.wepopp.MyAccountActivity;
import com.torvirel.wepopp.R;
import com.torvirel.wepopp.activities.creation.NewPollsActivity;
import com.torvirel.wepopp.activities.login.HomeActivity;
import com.torvirel.wepopp.add_suggestion.DatePickActivity;
import com.torvirel.wepopp.add_suggestion.NewPollActivity;
import com.torvirel.wepopp.add_suggestion.TimePickActivity;
import com.torvirel.wepopp.structure.Poll;
import com.torvirel.wepopp.structure.Team;
import com.torvirel.wepopp.structure.User;
import com.torvirel.wepopp.structure.WePopp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen creates one instance with itself as host and sends its click callbacks to clickHandle;
 * each case reads its own extra data from the clicked view's tag.
 */
public class EventHelpers {

	/**
	 * Host screen for every branch. Branches cast it to a concrete activity class, some only after
	 * an exact getClass() check (a subclass does not pass that check) and some with no check at
	 * all.
	 */
	public Activity												activity;
	public static final int DATE_PICK_TAG = 0;
	public static final int PICK_CONTACT = 10;
	public static final int FINALIZATION_CODE = 100;

	// Ids
	public static final int SWITCH_STATUS_ID = R.id.statusSwitchLeftButton;
	/**
	 * These constants hold layout ids, not custom codes, so the switch in clickHandle matches
	 * directly on View.getId() after factorize has mapped alternate ids onto them.
	 */
	public static final int FIND_POPP_BUTTON_ID = R.id.findPoppButton;
	public static final int FIND_POPP_FRAME_ID = R.id.findPoppFrame;
	public static final int SWITCH_TEAM_ID = R.id.menuItemLayout;
	public static final int QUIT_EDIT_ID = R.id.quitEditMode;
	public static final int VALIDATE_EDIT_ID = R.id.validateEdition;
	public static final int BACK_ARROW_ID = R.id.headerNavImage;
	public static final int DISPLAY_MENU_ID = R.id.headerSettingsImage;
	public static final int OPEN_CHAT_ID = R.id.headerChatImage;
	public static final int SWITCH_TO_EDIT_MODE_ID = R.id.headerEditImage;
	public static final int EXPAND_VOTES_RECAP_BUTTON_ID = R.id.pollBar;
	public static final int FINALIZE_POPP_ID = R.id.finalizePoppButton;
	public static final int DEPLOY_MEMBERS_FRAME_ID = R.id.membersListSwitch;
	public static final int INVITE_FRIENDS_ID = R.id.inviteFriendsButton;
	public static final int VOTE_ON_SUGGESTION_ID = R.id.thumb;
	public static final int OPEN_GMAP_FROM_POLL_ID = R.id.pollMaps;
	public static final int LINK_TO_LA_FOURCHETTE_ID = R.id.linkToLf;
	public static final int ADD_A_SUGGESTION_ID = R.id.addASuggestion;
	public static final int ADD_A_CHAT_MESSAGE_ID = R.id.addChatMessage;
	public static final int CONFIRM_ADD_A_SUGGESTION_ID = R.id.confirmAddSuggestionButton;
	public static final int CONFIRM_ADD_A_GOOGLE_PLACE_SUGGESTION_ID = R.id.autocompleteItemLayout;
	public static final int TRASH_SUGGESTION_ID = R.id.trash;
	public static final int INVITE_FRIENDS_VIA_SMS_ID = R.id.inviteSms;
	public static final int INVITE_FRIENDS_VIA_FACEBOOK_ID = R.id.inviteFacebook;
	public static final int INVITE_FRIENDS_VIA_MAIL_ID = R.id.inviteMail;
	public static final int MY_ACCOUNT_BUTTON_ID = R.id.myAccountButton;
	public static final int POLL_SHORTCUT_ID = R.id.pollIcon1;
	public static final int RATE_THE_APP_BUTTON_ID = R.id.rateUs;
	public static final int FEEDBACK_BUTTON_ID = R.id.feedback;
	public static final int DISCONNECT_ID = R.id.disconnect;

	/**
	 * Request fields handed to NetworkHelpers. The map lives as long as this helper and nothing
	 * here clears it, so a key written by one click is still in the map on later clicks.
	 */
	public HashMap<String, String>								params;


	/*
	 * Constructor
	 */

	public EventHelpers (Activity activity) {
		// The map is built before the host is stored, so clickHandle can fill it on the first
		// click.
		params = new HashMap<String, String>();
		this.activity = activity;
	}

	/*
	 * Click listener
	 */
	public void clickHandle(View v) {

		// factorize lets several views share one case; for example, both halves of the status
		// switch end up at SWITCH_STATUS_ID.
		int tagOfElementClicked = factorize(v);

		// Any id that matches no case falls through the switch and nothing happens.
		switch (tagOfElementClicked) {
			case ADD_A_SUGGESTION_ID : {
				// The tag must hold an Integer poll id, because the cast fails on a String tag.
				// That id is the key into the current team's polls.
				int pollId = (Integer) v.getTag();
				if (activity.getClass().equals(MainActivity.class)) {
					MainActivity mainActivity = (MainActivity) activity;
					Poll poll = mainActivity.currentTeam().getPolls().get(pollId);

					// Both addASuggestion and pollSet reach this case, so whichever view is tapped
					// must be a MySwitch. It is stored on the activity so that activity can reach
					// the same switch later.
					MySwitch msw = (MySwitch) v;
					mainActivity.switchToDelock = msw;

					// Poll category picks the editor. "date" and "dates" are compared
					// case-sensitively and open the date picker. Three time-like categories are
					// compared ignoring case and open the time picker. Every other category opens
					// the generic suggestion screen.
					if (poll.category.equals("date") || poll.category.equals("dates")) {
						Intent datepickIntent = new Intent(activity, DatePickActivity.class);
						datepickIntent.putExtra("pollBackbone", poll.toString());
						datepickIntent.putExtra("teamId", mainActivity.currentTeamId);
						// Existing suggestions' "datetime" values are copied in index order, so
						// the date picker receives the dates already proposed. For a poll with two
						// suggestions it gets a two-element list.
						ArrayList<String> dateList = new ArrayList<String>();
						for (int x = 0; x < poll.suggestions.size(); x++)
							dateList.add(poll.suggestions.valueAt(x).content.get("datetime"));
						datepickIntent.putStringArrayListExtra("dates", dateList);
						activity.startActivity(datepickIntent);
					} else if (poll.category.equalsIgnoreCase("time") || poll.category.equalsIgnoreCase("starting_time") || poll.category.equalsIgnoreCase("cinema_session")) {
						// Unlike the date branch, the time picker gets only the poll and team id,
						// not the times already suggested.
						Intent timepickIntent = new Intent(activity, TimePickActivity.class);
						timepickIntent.putExtra("pollBackbone", poll.toString());
						timepickIntent.putExtra("teamId", mainActivity.currentTeamId);
						activity.startActivity(timepickIntent);
					} else {
						Intent newPollIntent = new Intent(activity, NewPollActivity.class);
						newPollIntent.putExtra("pollBackbone", poll.toString());
						newPollIntent.putExtra("teamId", mainActivity.currentTeamId);
						activity.startActivity(newPollIntent);
					}
				}
				break;
			}
			// The message is taken from the prompt and the prompt is cleared before the request is
			// sent. The typed text therefore survives only in params.
			case ADD_A_CHAT_MESSAGE_ID : {
				if (activity.getClass().equals(ChatActivity.class)) {
					ChatActivity chatActivity = (ChatActivity) activity;
					params.put("teamId", chatActivity.currentTeamId + "");
					EditText promptMessage = (EditText) chatActivity.findViewById(R.id.chatMessagePrompt);
					params.put("value", promptMessage.getText().toString());
					try {
						JSONObject trackData = new JSONObject();
						trackData.put("target", "chat");
						trackData.put("team_id", chatActivity.currentTeamId);
						((WePopp) chatActivity.getApplication()).track("User action", trackData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Clearing comes after the value was copied into params, so the request still
					// carries the typed text.
					promptMessage.setText("");
					NetworkHelpers NH = new NetworkHelpers(activity, NetworkHelpers.CHAT_MESSAGE);
					NH.importData(params);
				}

				break;
			}
			// Voting is applied to the local team first and the view redrawn, then the request is
			// sent. The screen reflects the vote without waiting for the server.
			case VOTE_ON_SUGGESTION_ID : {

				// Going through a string lets the tag be either an Integer or a numeric String. A
				// non-numeric tag throws NumberFormatException.
				int suggestionId = Integer.parseInt(v.getTag() + "");

				if (activity.getClass().equals(MainActivity.class)) {
					MainActivity activityInstance = (MainActivity) activity;
					// The vote is recorded under this user's id and full name, taken from the
					// current team's own member entry.
					activityInstance.currentTeam().voteOnSuggestion(suggestionId, activityInstance.currentTeam().myUserId, activityInstance.currentTeam().getMyMember().getFullName());
					activityInstance.animateSuggestion(activityInstance.currentTeam().getSuggestionById(suggestionId));
					try {
						JSONObject trackData = new JSONObject();
						trackData.put("target", "vote_on_suggestion");
						trackData.put("team_id", activityInstance.currentTeamId);
						((WePopp) activity.getApplication()).track("User action", trackData);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					params.put("suggestionId", suggestionId + "");
					NetworkHelpers NH = new NetworkHelpers(activity, NetworkHelpers.VOTE);
					NH.importData(params);
				}

				// A separate check, not an else, because the same vote button also appears on the
				// map screen. There only the thumb for that suggestion is redrawn and no tracking
				// event is sent.
				if (activity.getClass().equals(GMapActivity.class)) {
					GMapActivity gmapActivity = (GMapActivity) activity;
					gmapActivity.currentTeam().voteOnSuggestion(suggestionId, gmapActivity.currentTeam().myUserId, gmapActivity.currentTeam().getMyMember().getFullName());
					gmapActivity.redrawThumbForSuggestionId(suggestionId);

					params.put("suggestionId", suggestionId + "");
					NetworkHelpers NH = new NetworkHelpers(activity, NetworkHelpers.VOTE);
					NH.importData(params);
				}

				break;
			}
			// Delegates to the host's back handling, so any override in the activity decides what
			// back does.
			case BACK_ARROW_ID : {
				activity.onBackPressed();
				break;
			}
			// Casts without a class check, so this id must only appear on screens built on
			// SlidingFragmentActivity; toggle opens or closes the side menu.
			case DISPLAY_MENU_ID : {
				((SlidingFragmentActivity) activity).toggle();
				break;
			}
			// The tag carries the team id as an Integer. After switching, the side menu is closed
			// so the chosen team's content is visible.
			case SWITCH_TEAM_ID : {
				if (activity.getClass().equals(MainActivity.class)) {
					MainActivity mainActivity = (MainActivity) activity;
					Log.e("New Team ID", v.getTag() + "");
					mainActivity.switchTeam((Integer) v.getTag());
					mainActivity.getSlidingMenu().showContent(true);
				}
				break;
			}
			// Leaving edit mode without saving. Any difference between the edit fields and the
			// displayed texts marks the session as changed; this case never sets the flag back to
			// false.
			case QUIT_EDIT_ID : {
				if (activity.getClass().equals(MainActivity.class)) {
					MainActivity mainActivity = (MainActivity) activity;

					EditText currentTeamNameEdit = (EditText) mainActivity.findViewById(R.id.currentTeamNameEdit);
					EditText currentTeamDescriptionEdit = (EditText) mainActivity.findViewById(R.id.currentTeamDescriptionEdit);

					TextView currentTeamName = ((TextView) mainActivity.findViewById(R.id.currentTeamName));
					TextView currentTeamDescription = ((TextView) mainActivity.findViewById(R.id.currentTeamDescription));

					// Plain string equality, so an edit that changes the text back to its shown
					// value counts as no change.
					if (currentTeamNameEdit.getText().toString().equals(currentTeamName.getText().toString()) == false)
						mainActivity.didSomethinginEditMode = true;
					if (currentTeamDescriptionEdit.getText().toString().equals(currentTeamDescription.getText().toString()) == false)
						mainActivity.didSomethinginEditMode = true;

					// Hides the soft keyboard before any dialog appears. The null check skips this
					// when no view holds focus.
					InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (mainActivity.getCurrentFocus() != null)
						imm.hideSoftInputFromWindow(mainActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					// With changes pending, the user must confirm that the changes are dropped;
					// answering no closes the dialog and edit mode stays on. Without changes, edit
					// mode ends at once.
					if (mainActivity.didSomethinginEditMode) {
						new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(mainActivity.getResources().getString(R.string.cancel_changes_title)).setMessage(mainActivity.getResources().getString(R.string.cancel_changes_message)).setNegativeButton(mainActivity.getResources().getString(R.string.dialog_no), null)
							.setPositiveButton(mainActivity.getResources().getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
								// Runs later, so it reads the host again from the field.
								// updateCurrentTeam(true) redraws the team from its stored model,
								// which was never changed by the edit fields.
								public void onClick(DialogInterface dialog, int which) {
									MainActivity mainActivity = (MainActivity) activity;
									mainActivity.editMode = false;
									mainActivity.updateCurrentTeam(true);
								}
							}).show();
					} else {
						mainActivity.editMode = false;
						mainActivity.updateCurrentTeam(true);
					}
				}
				break;
			}
			// Saving the edit. Name and description go both into params and straight into the
			// local team, then edit mode ends and the view is redrawn before the request is sent.
			case VALIDATE_EDIT_ID : {
				if (activity.getClass().equals(MainActivity.class)) {
					MainActivity mainActivity = (MainActivity) activity;

					params.put("teamId", mainActivity.currentTeamId + "");
					NetworkHelpers NH = new NetworkHelpers(mainActivity, NetworkHelpers.EDIT_TEAM);

					EditText currentTeamNameEdit = (EditText) mainActivity.findViewById(R.id.currentTeamNameEdit);
					EditText currentTeamDescriptionEdit = (EditText) mainActivity.findViewById(R.id.currentTeamDescriptionEdit);

					String name = currentTeamNameEdit.getText().toString();
					params.put("name", name);
					// Writing the model before updateCurrentTeam makes the redraw show the new
					// name immediately, whatever the server later answers.
					mainActivity.currentTeam().name = name;

					String description = currentTeamDescriptionEdit.getText().toString();
					params.put("description", description);
					mainActivity.currentTeam().description = description;

					InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (mainActivity.getCurrentFocus() != null)
						imm.hideSoftInputFromWindow(mainActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					mainActivity.editMode = false;
					mainActivity.updateCurrentTeam(true);
					// The request is sent last, after the local team and the views already hold
					// the new values.
					NH.importData(params);
				}
				break;
			}
			// Casts without a class check, so this button must only exist on MainActivity. The
			// side menu may be absent, hence the null check.
			case FIND_POPP_BUTTON_ID : {
				MainActivity mainActivity = (MainActivity) activity;
				if (mainActivity.getSlidingMenu() != null)
					mainActivity.getSlidingMenu().showContent(true);
				mainActivity.findViewById(R.id.findPoppFrame).setVisibility(View.VISIBLE);
				break;
			}
			// Tapping the overlay frame itself hides it again; GONE also removes it from layout.
			case FIND_POPP_FRAME_ID : {
				v.setVisibility(View.GONE);
				break;
			}
			// Casts without a check and passes the current team id to the account screen.
			case MY_ACCOUNT_BUTTON_ID : {
				MainActivity mainActivity = (MainActivity) activity;
				Intent myAccountIntent = new Intent(mainActivity, MyAccountActivity.class);
				myAccountIntent.putExtra("teamId", mainActivity.currentTeamId);
				mainActivity.startActivity(myAccountIntent);
				break;
			}
			// The popup menu is anchored to the edit icon, and its content depends on the user's
			// role and the event state. An admin of a finalized team gets the fixed menu when the
			// event is fixed and the finalized menu otherwise. An admin of an unfinalized team
			// gets the unfinalized menu, and every non-admin gets the invitee menu.
			case SWITCH_TO_EDIT_MODE_ID : {
				PopupMenu popup = new PopupMenu(activity, activity.findViewById(R.id.headerEditImage));
				MenuInflater inflater = popup.getMenuInflater();
				Team currentTeam = ((MainActivity) activity).currentTeam();
				if (currentTeam.isCurrentUserAdmin()) {
					if (currentTeam.finalized) {
						if (currentTeam.isFixedEvent)
							inflater.inflate(R.menu.main_creator_fixed, popup.getMenu());
						else
							inflater.inflate(R.menu.main_creator_finalized, popup.getMenu());
					} else {
						inflater.inflate(R.menu.main_creator_unfinalized, popup.getMenu());
					}
				} else {
					inflater.inflate(R.menu.main_invitee, popup.getMenu());
				}
				// Item taps are handled by MainActivity, which must therefore implement the
				// popup's item click listener.
				popup.setOnMenuItemClickListener((MainActivity) activity);
				popup.show();
				break;
			}
			// Opens chat for the team shown now, passing its id as the "teamId" extra that
			// ChatActivity reads back.
			case OPEN_CHAT_ID : {
				if (activity.getClass().equals(MainActivity.class)) {
					Intent chatIntent = new Intent(activity, ChatActivity.class);
					int teamId = ((MainActivity) activity).currentTeamId;
					chatIntent.putExtra("teamId", teamId);
					activity.startActivity(chatIntent);
				}
				break;
			}
			// Only finalized teams react. Each tap toggles the polls frame between GONE and
			// VISIBLE and swaps the bar text, with votesRecapIsExtended keeping track of the
			// current state.
			case EXPAND_VOTES_RECAP_BUTTON_ID : {
				MainActivity mainActivity = (MainActivity) activity;
				if (mainActivity.currentTeam().finalized) {
					if (mainActivity.votesRecapIsExtended) {
						mainActivity.findViewById(R.id.pollsFrame).setVisibility(View.GONE);
						mainActivity.votesRecapIsExtended = false;
						((TextView) mainActivity.findViewById(R.id.pollBarText)).setText(mainActivity.getResources().getString(R.string.see_votes_recap));
						// Collapsed state uses alpha 0.3, expanded 0.1, so the bar text is dimmer
						// while the recap is open.
						mainActivity.findViewById(R.id.pollBarText).setAlpha(0.3f);
					} else {
						mainActivity.findViewById(R.id.pollsFrame).setVisibility(View.VISIBLE);
						mainActivity.votesRecapIsExtended = true;
						((TextView) mainActivity.findViewById(R.id.pollBarText)).setText(mainActivity.getResources().getString(R.string.hide_votes_recap));
						mainActivity.findViewById(R.id.pollBarText).setAlpha(0.1f);

						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								MainActivity mainActivity = (MainActivity) activity;
								PullToRefreshScrollView mainView = ((PullToRefreshScrollView) activity.findViewById(R.id.mainView));
							}
						}, 0);
					}
				}
				break;
			}
			// Finalizing is handled entirely by MainActivity; on other hosts the tap does nothing.
			case FINALIZE_POPP_ID : {
				if (activity.getClass().equals(MainActivity.class)) {
					((MainActivity) activity).goToFinalize();
				}
				break;
			}
			// Folds or unfolds a frame whose id is stored as an Integer in the tapped view's tag.
			// Folding always works, but unfolding is refused while MainActivity is in edit mode.
			case DEPLOY_MEMBERS_FRAME_ID : {
				Boolean enabled = true;
				if (activity.getClass().equals(MainActivity.class)) {
					MainActivity mainActivity = (MainActivity) activity;
					if (mainActivity.editMode)
						enabled = false;
				}
				// The frame is searched in the tapped view, then in its parent, then in its
				// grandparent. The first non-null result is used.
				View frameView = v.findViewById((Integer) v.getTag());
				ImageView imageView = (ImageView) v.findViewById(R.id.redRightArrow);
				// Each fallback runs only if the search before it found nothing.
				if (frameView == null) {
					frameView = ((View) v.getParent()).findViewById((Integer) v.getTag());
				}
				if (frameView == null) {
					frameView = ((View) v.getParent().getParent()).findViewById((Integer) v.getTag());
				}

				// A frame that is VISIBLE gets hidden, and the arrow, when present, points right.
				// Any other state is treated as hidden.
				if (frameView.getVisibility() == View.VISIBLE) {
					frameView.setVisibility(View.GONE);
					if (imageView != null)
						imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.triangle_right_red));
				} else if (enabled) {
					// Reached only when enabled, so a hidden frame stays hidden during edit mode.
					frameView.setVisibility(View.VISIBLE);
					if (imageView != null)
						imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.triangle_down_red));
				}
				break;
			}
			case INVITE_FRIENDS_ID : {
				((MainActivity) activity).goToInvite();
				break;
			}
			// Sends the invitation text to every number passed to this screen in the "contacts"
			// extra, signing each SMS with the user id from that team.
			case INVITE_FRIENDS_VIA_SMS_ID : {
				String message = ((EditText) activity.findViewById(R.id.SMSContent)).getText().toString();
				// -1 is the default when the launching intent has no team id. The team lookup then
				// uses -1 as its key.
				int teamId = activity.getIntent().getIntExtra("teamId", -1);
				long userId = ((WePopp) activity.getApplication()).getTeams().get(teamId).myUserId;
				// One SMSHelpers serves all numbers, and doneSending is called once after the
				// loop, even if the list was empty.
				SMSHelpers smsHelpers = new SMSHelpers(activity);
				for (String phoneNumber : activity.getIntent().getStringArrayListExtra("contacts"))
					smsHelpers.sendSms(phoneNumber, message, userId, teamId);
				smsHelpers.doneSending();
				break;
			}
			// The tag holds the chosen status as text. An empty tag does nothing, with no
			// tracking, no redraw and no request.
			case SWITCH_STATUS_ID : {
				if (activity.getClass().equals(MainActivity.class)) {
					MainActivity mainActivity = (MainActivity) activity;

					// toString is called on the tag, so a view without a tag throws here.
					String value = v.getTag().toString();
					if (value.isEmpty() == false) {
						try {
							JSONObject trackData = new JSONObject();
							trackData.put("target", value);
							((WePopp) activity.getApplication()).track("User action", trackData);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						params.put("teamId", mainActivity.currentTeamId + "");
						params.put("status", value);
						// The switch is redrawn from the matched status before the request, so the
						// new status shows at once.
						mainActivity.drawStatusSwitch(User.matchStatus(value), mainActivity.findViewById(R.id.mainView));
						NetworkHelpers NH = new NetworkHelpers(activity, NetworkHelpers.STATUS);
						NH.importData(params);
					}
				}
				break;
			}
			// The poll id from the tag is sent along with the team id, so the map screen can find
			// that poll's suggestions.
			case OPEN_GMAP_FROM_POLL_ID : {
				if (activity.getClass().equals(MainActivity.class)) {
					MainActivity mainActivity = (MainActivity) activity;
					Intent gmapIntent = new Intent(activity, GMapActivity.class);
					gmapIntent.putExtra("pollId", (Integer) v.getTag());
					gmapIntent.putExtra("teamId", mainActivity.currentTeamId);
					activity.startActivity(gmapIntent);
				}
				break;
			}
			// The tag must hold a URL string, which is opened with ACTION_VIEW in any app that can
			// handle it.
			case LINK_TO_LA_FOURCHETTE_ID : {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag()));
				activity.startActivity(browserIntent);
				break;
			}
			case RATE_THE_APP_BUTTON_ID : {
				MainActivity mainActivity = (MainActivity) activity;
				// Builds a store link for this app's own package name, so the link follows the
				// package if it changes.
				Uri uri = Uri.parse("market://details?id=" + mainActivity.getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// Without an app that handles that link, the exception is only printed and the tap
				// has no visible effect.
				try {
					mainActivity.startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				break;
			}
			// Opens a chooser of mail apps with the feedback address filled in; message/rfc822
			// limits the choices to apps that accept mail.
			case FEEDBACK_BUTTON_ID : {
				MainActivity mainActivity = (MainActivity) activity;

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });

				try {
					// Started for result with request code 0. If no mail app exists, the exception
					// is only printed.
					mainActivity.startActivityForResult(Intent.createChooser(i, "Send mail..."), 0);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
				break;
			}
			// The session is destroyed before the login screen starts; the current activity is not
			// finished here.
			case DISCONNECT_ID : {
				SessionHelpers.destroySession(activity);
				Intent activityIntent = new Intent(activity, HomeActivity.class);
				activity.startActivity(activityIntent);
				break;
			}
			// The confirm button serves four screens, each checked by exact class in its own if,
			// not else-if. Each reads the prompt text. With "forFinalize" set in its launch
			// intent, each returns the text to the caller as a result. Otherwise each sends it as
			// a new suggestion.
			case CONFIRM_ADD_A_SUGGESTION_ID : {

				// This branch also sends the poll id, which the NewPollsActivity branch below does
				// not.
				if (activity.getClass().equals(NewPollActivity.class)) {
					NewPollActivity mainActivity = (NewPollActivity) activity;
					TextView suggestionPrompt = (TextView) mainActivity.findViewById(R.id.promptSuggestion);
					String rep = suggestionPrompt.getText().toString();

					int pollId = mainActivity.poll.id;
					params.put("pollId", pollId + "");

					params.put("value", rep);
					// In finalize mode no request is sent. The caller receives poll id, value type
					// "classic", the text and the "viewId" it passed in (-1 if missing), and this
					// screen closes.
					if (activity.getIntent().getBooleanExtra("forFinalize", false)) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("pollId", pollId);
						returnIntent.putExtra("valueType", "classic");
						returnIntent.putExtra("value", rep);
						returnIntent.putExtra("viewId", activity.getIntent().getIntExtra("viewId", -1));
						activity.setResult(Activity.RESULT_OK, returnIntent);
						activity.finish();
					} else {
						// A non-empty answer clears the place list and shows the spinner while the
						// request runs. An empty answer just leaves the screen.
						if (rep.isEmpty() == false) {
							LinearLayout ll = (LinearLayout) activity.findViewById(R.id.placesDisplayLayout);
							ll.removeAllViews();
							activity.findViewById(R.id.spinnerFrame).setVisibility(View.VISIBLE);
							try {
								// This JSONObject exists only inside the try block. The importData
								// call below therefore gets the params field map, not the tracking
								// data.
								JSONObject params = new JSONObject();
								params.put("target", "new_suggestion");
								params.put("team_id", mainActivity.teamId);
								((WePopp) mainActivity.getApplication()).track("User action", params);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Sends pollId and value from the field map; keys left by earlier
							// clicks are sent too.
							NetworkHelpers NH = new NetworkHelpers(activity, NetworkHelpers.ADD_SUGGESTION);
							NH.importData(params);
						} else {
							mainActivity.onBackPressed();
						}
					}
				}
				// Same flow as the branch above, but the result carries no poll id and the team id
				// comes from getTeamId().
				if (activity.getClass().equals(NewPollsActivity.class)) {
					NewPollsActivity mainActivity = (NewPollsActivity) activity;
					TextView suggestionPrompt = (TextView) mainActivity.findViewById(R.id.promptSuggestion);
					String rep = suggestionPrompt.getText().toString();

					params.put("value", rep);
					if (activity.getIntent().getBooleanExtra("forFinalize", false)) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("valueType", "classic");
						returnIntent.putExtra("value", rep);
						returnIntent.putExtra("viewId", activity.getIntent().getIntExtra("viewId", -1));
						activity.setResult(Activity.RESULT_OK, returnIntent);
						activity.finish();
					} else {
						if (rep.isEmpty() == false) {
							LinearLayout ll = (LinearLayout) activity.findViewById(R.id.placesDisplayLayout);
							ll.removeAllViews();
							activity.findViewById(R.id.spinnerFrame).setVisibility(View.VISIBLE);
							try {
								JSONObject params = new JSONObject();
								params.put("target", "new_suggestion");
								params.put("team_id", mainActivity.getTeamId());
								((WePopp) mainActivity.getApplication()).track("User action", params);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							NetworkHelpers NH = new NetworkHelpers(activity, NetworkHelpers.ADD_SUGGESTION);
							NH.importData(params);
						} else {
							mainActivity.onBackPressed();
						}
					}
				}

				// Spinner and hidden button are set before the finalize check. Unlike the text
				// screens, the time picker sends even an empty prompt; there is no empty check.
				if (activity.getClass().equals(TimePickActivity.class)) {
					TimePickActivity mainActivity = (TimePickActivity) activity;
					activity.findViewById(R.id.spinner).setVisibility(View.VISIBLE);
					v.setVisibility(View.INVISIBLE);
					TextView suggestionPrompt = (TextView) mainActivity.findViewById(R.id.promptSuggestion);
					String rep = suggestionPrompt.getText().toString();

					int pollId = mainActivity.poll.id;
					params.put("pollId", pollId + "");
					params.put("value", rep);
					if (activity.getIntent().getBooleanExtra("forFinalize", false)) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("pollId", pollId);
						returnIntent.putExtra("valueType", "classic");
						returnIntent.putExtra("value", rep);
						returnIntent.putExtra("viewId", activity.getIntent().getIntExtra("viewId", -1));
						activity.setResult(Activity.RESULT_OK, returnIntent);
						activity.finish();
					} else {
						// Tracking happens before the request; a JSONException only skips
						// tracking, and the request is still sent.
						try {
							JSONObject params = new JSONObject();
							params.put("target", "new_suggestion");
							params.put("team_id", mainActivity.teamId);
							((WePopp) mainActivity.getApplication()).track("User action", params);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						NetworkHelpers NH = new NetworkHelpers(activity, NetworkHelpers.ADD_SUGGESTION);
						NH.importData(params);
					}
				}

				// Same flow as the time picker. The pick is returned, or sent, with pollId and the
				// prompt text.
				if (activity.getClass().equals(DatePickActivity.class)) {
					DatePickActivity mainActivity = (DatePickActivity) activity;
					activity.findViewById(R.id.spinner).setVisibility(View.VISIBLE);
					v.setVisibility(View.INVISIBLE);
					TextView suggestionPrompt = (TextView) mainActivity.findViewById(R.id.promptSuggestion);
					String rep = suggestionPrompt.getText().toString();

					int pollId = mainActivity.poll.id;
					params.put("pollId", pollId + "");
					params.put("value", rep);
					// The finalize result has the same four extras as the time picker's.
					if (activity.getIntent().getBooleanExtra("forFinalize", false)) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("pollId", pollId);
						returnIntent.putExtra("valueType", "classic");
						returnIntent.putExtra("value", rep);
						Log.e("PASSED", "PASSED");
						returnIntent.putExtra("viewId", activity.getIntent().getIntExtra("viewId", -1));
						activity.setResult(Activity.RESULT_OK, returnIntent);
						activity.finish();
					} else {
						try {
							JSONObject params = new JSONObject();
							params.put("target", "new_suggestion");
							params.put("team_id", mainActivity.teamId);
							((WePopp) mainActivity.getApplication()).track("User action", params);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						NetworkHelpers NH = new NetworkHelpers(activity, NetworkHelpers.ADD_SUGGESTION);
						NH.importData(params);
					}
				}
				break;
			}
			// Removing a suggestion only hides its row, two levels above the trash icon, and flags
			// the edit session as changed; nothing is sent here.
			case TRASH_SUGGESTION_ID : {
				Log.d("MAIN", "Throw a suggestion");
				if (activity.getClass().equals(MainActivity.class)) {
					MainActivity activityInstance = (MainActivity) activity;
					activityInstance.didSomethinginEditMode = true;
					View p = (View) v.getParent().getParent();
					p.setVisibility(View.GONE);
				}
				break;
			}
			// Picking a place from the autocomplete list. On NewPollActivity the choice is sent to
			// the server. On NewPollsActivity it is only kept in a local list.
			case CONFIRM_ADD_A_GOOGLE_PLACE_SUGGESTION_ID : {
				if (activity.getClass().equals(NewPollActivity.class)) {
					NewPollActivity mainActivity = (NewPollActivity) activity;
					LinearLayout ll = (LinearLayout) mainActivity.findViewById(R.id.placesDisplayLayout);
					ll.removeAllViews();
					mainActivity.findViewById(R.id.spinnerFrame).setVisibility(View.VISIBLE);
					// The tag holds the place reference string, also used to find the matching
					// entry in the activity's place list.
					params.put("reference", (String) v.getTag());

					// Stays empty when no entry matches. When several match, the last one's "_id"
					// wins because the loop does not stop.
					String shortHash = "";
					for (HashMap<String, String> hm : mainActivity.places) {
						if (hm.get("reference").equals(v.getTag()))
							shortHash = hm.get("_id");
					}
					params.put("google_place_id", shortHash);
					NetworkHelpers NH = new NetworkHelpers(activity, NetworkHelpers.PICK_PLACE);
					NH.importData(params);
				}
				if (activity.getClass().equals(NewPollsActivity.class)) {
					NewPollsActivity mainActivity = (NewPollsActivity) activity;
					TextView placeName = (TextView) mainActivity.findViewById(R.id.placeName);
					// A fresh map per pick, so each saved entry in selectedPlacesSave is its own
					// object holding the current place name.
					mainActivity.hmPlaces = new HashMap<String, String>();
					mainActivity.hmPlaces.put("value", placeName.getText().toString());
					mainActivity.selectedPlacesSave.add(mainActivity.hmPlaces);
					LinearLayout ll = (LinearLayout) activity.findViewById(R.id.placesDisplayLayout);
					ll.removeAllViews();
					placeName.setText("");
					mainActivity.suggestionPrompt.setText("");
				}
				break;
			}
			// Jumps the main scroll view to a poll. All views whose tag equals this icon's tag as
			// a String are collected, and the second one found gives the target position.
			case POLL_SHORTCUT_ID : {
				ArrayList<View> list = getViewsByTag((ViewGroup) v.getRootView(), v.getTag() + "");
				int[] coord = new int[2];
				// Needs at least two matching views; with fewer, get(1) throws. getViewsByTag
				// lists descendants before their parent, which decides which view is second.
				list.get(1).getLocationInWindow(coord);
				// Scrolls to the target's window y minus 70 pixels. For example, a target at y =
				// 900 scrolls to 830, leaving space above it.
				PullToRefreshScrollView sv = ((PullToRefreshScrollView) activity.findViewById(R.id.mainView));
				(sv.getRefreshableView()).scrollTo(0, coord[1] - 70);
				break;
			}
		}
	}

	/**
	 * Maps alternate view ids to the id of the case that handles them, so one case serves several
	 * views. The right status button, the suggestion info view, the poll set and the second and
	 * third poll icons each fold onto one id. A view whose tag equals the confirm button's id (an
	 * Integer, by equals) counts as that button whatever its own id, but only if its own id is
	 * none of the first three.
	 */
	public static int factorize(View element) {
		int intId = element.getId();

		if (intId == R.id.statusSwitchRightButton) {
			intId = R.id.statusSwitchLeftButton;
		} else if (intId == R.id.suggestionInfos) {
			intId = R.id.membersListSwitch;
		} else if (intId == R.id.pollSet) {
			intId = R.id.addASuggestion;
		} else if (element.getTag() != null && element.getTag().equals(R.id.confirmAddSuggestionButton)) {
			intId = R.id.confirmAddSuggestionButton;
		} else if (intId == R.id.pollIcon2 || intId == R.id.pollIcon3) {
			intId = R.id.pollIcon1;
		}

		return intId;
	}

	/*
	 * Get Unique device id
	 */

	public static String getUniqueDeviceToken(Context context) {
		// Combines the device id, SIM serial and ANDROID_ID into one UUID string. Reading the
		// first two needs phone state permission.
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null result into the string "null", so a missing value
		// still hashes to a fixed number instead of throwing.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		// Each source is reduced to a 32-bit String hashCode before packing, so the result is a
		// repeatable value and the raw identifiers are not kept.
		androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		// The ANDROID_ID hash fills the high 64 bits; the low 64 take the device id hash shifted
		// into the top 32 bits, ORed with the SIM serial hash kept to the low 32 bits.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		// toString gives the usual 36-character hyphenated form.
		String deviceId = deviceUuid.toString();
		return deviceId;
	}

	/**
	 * Depth-first search of a view tree for views whose tag equals the given String. A view tagged
	 * with a non-String, such as an Integer, never matches.
	 */
	private static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
		ArrayList<View> views = new ArrayList<View>();
		final int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = root.getChildAt(i);
			// Recursion runs before the child's own tag is checked, so matching descendants are
			// listed ahead of their matching parent.
			if (child instanceof ViewGroup) {
				views.addAll(getViewsByTag((ViewGroup) child, tag));
			}
			// The root passed in is never tested itself, only its descendants.
			final Object tagObj = child.getTag();
			if (tagObj != null && tagObj.equals(tag)) {
				views.add(child);
			}
		}
		return views;
	}

	/**
	 * Sends the account-creation request, with name and token fields, first, then records a
	 * "Convert" tracking event.
	 */
	public static void createAccountCall(String fullName, String facebookUID, String facebookAccessToken, Activity activity) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("fullName", fullName);
		params.put("fbToken", facebookAccessToken);
		params.put("fbUid", facebookUID);

		// importData gets a new local map, unlike clickHandle, so no fields from earlier clicks
		// are sent.
		NetworkHelpers NH = new NetworkHelpers(activity, NetworkHelpers.CREATE_ACCOUNT);
		NH.importData(params);
		try {
			JSONObject trackData = new JSONObject();
			trackData.put("action", "login");
			// facebook_sync is true for any non-empty UID; a null UID throws here, after the
			// request was already passed on.
			trackData.put("facebook_sync", !facebookUID.isEmpty());
			((WePopp) activity.getApplication()).track("Convert", trackData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
