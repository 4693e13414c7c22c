/*
 * Shows a team's polls for a last check before finalizing, lets the user keep or change one chosen
 * suggestion per poll, enter a value for polls that have none, edit the team description, and then
 * send the result. onCreate parses the polls and the team from intent extras. redraw rebuilds
 * every poll frame from polls, selectedSuggestionIds and newSuggestions, the shared state that
 * taps and picker results change. Taps arrive through clickHandle, which updates that state and
 * redraws, starts a picker activity whose result onActivityResult stores in newSuggestions, or
 * sends everything through NetworkHelpers when the validation switch is turned off. onNetworkError
 * puts the screen back as it was before that send.
 */
package com.torvirel.wepopp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appscumen.example.MySwitch;
import com.torvirel.wepopp.add_suggestion.DatePickActivity;
import com.torvirel.wepopp.add_suggestion.NewPollActivity;
import com.torvirel.wepopp.add_suggestion.TimePickActivity;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.EventHelpers;
import com.torvirel.wepopp.helpers.NetworkHelpers;
import com.torvirel.wepopp.structure.Poll;
import com.torvirel.wepopp.structure.Team;
import com.torvirel.wepopp.structure.User;
import com.torvirel.wepopp.structure.WePopp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinalizationActivity extends Activity {

	/**
	 * One entry per string in pollsData, in the same order; an entry whose JSON fails to parse
	 * stays null.
	 */
	public Poll[] polls;
	/**
	 * Key for the application's team lookup in currentTeam(), and -1 when the intent has no
	 * teamId; it is also forwarded to every picker.
	 */
	private int teamId;
	public View viewToSet;
	/**
	 * Values entered in pickers for polls without suggestions, keyed by the poll id as a string,
	 * so poll 12 uses key "12"; redraw displays them and the validate case sends them.
	 */
	public JSONObject newSuggestions;
	/**
	 * Thumb image of each suggestion, keyed by suggestion id; each redraw overwrites the entries
	 * with the newly inflated views, which refreshThumbs then updates.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, ImageView> suggestionsThumbs = new HashMap<Integer, ImageView>();
	/**
	 * Chosen suggestion ids across all polls; the only two places that add to it keep at most one
	 * id per poll, and the list is sent as validatedSuggestionsIds.
	 */
	public ArrayList<Integer> selectedSuggestionIds;
	/**
	 * Returned by validatedSuggestion when none of a poll's suggestions is chosen.
	 */
	public static final int NONE_VALIDATED = 0;
	/**
	 * Description typed on this screen, or empty when unedited or cleared; non-empty text
	 * overrides the team's description in redraw and is sent with the finalization.
	 */
	public String customDescription = "";

	/**
	 * Raw poll JSON strings from the intent, passed unchanged to each picker activity.
	 */
	ArrayList<String> pollsData;
	ArrayList<Integer> pollsWithValue;

	/**
	 * Poll frame whose suggestion list is open, or null; clickHandle closes it before opening
	 * another one.
	 */
	View expandedPollFrame;

	/*
	 * L'utilisateur lance le flow de finalisation. Il peut ainsi valider un
	 * choix d'un sondage (validation mode).
	 * Si aucun choix n'a été indiqué pour le sondage mais qu'il y a des
	 * suggestions, la suggestion la mieux notée est choisie automatiquement.
	 * On lui demande aussi de vérifier la description de l'équipe.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finalization);

		// Left navigation bar
		ActionBar mActionBar = getActionBar();
		mActionBar.setCustomView(R.layout.navigation_window_title);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		pollsData = new ArrayList<String>();

		// Stays -1 when the extra is absent.
		teamId = getIntent().getIntExtra("teamId", -1);
		newSuggestions = new JSONObject();

		// Build poll objects from data if present in the intent
		if (getIntent().hasExtra("pollsData")) {
			pollsData = getIntent().getStringArrayListExtra("pollsData");
			polls = new Poll[pollsData.size()];
			for (int i = 0; i < pollsData.size(); i++) {
				try {
					polls[i] = new Poll(new JSONObject(pollsData.get(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			try {
				// A team that fails to parse leaves currentTeam null.
				currentTeam = new Team(new JSONObject(getIntent().getStringExtra("teamData")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// Starts empty; the first redraw fills it with the automatic picks.
		selectedSuggestionIds = new ArrayList<Integer>();

	}

	@Override
	public void onPause() {
		((WePopp) getApplication()).setIsAppRunning(false, this);
		super.onPause();
	}

	@Override
	public void onResume() {
		((WePopp) getApplication()).setIsAppRunning(true, this);
		
		super.onResume();

		// Set the header title
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(getResources().getString(R.string.finalizeTitle));

		// With a single member, the banner and explanation switch to their no-members texts.
		if (currentTeam.members.length == 1) {
			((TextView) findViewById(R.id.bannerText)).setText(R.string.sending_notifications_no_members);
			((TextView) findViewById(R.id.congrats_explanation)).setText(R.string.congrats_explanation_no_members);
		}

		// After a picker has returned a classic value, redraw is skipped so the title written by
		// onActivityResult is not rebuilt.
		if(!from_intent){
			redraw();
		}
	}



	public Team currentTeam;

	/**
	 * Reads the team held by the application for teamId, unlike the currentTeam field, which is
	 * parsed from the intent; redraw uses this one to resolve voter names.
	 */
	private Team currentTeam() {
		return ((WePopp)getApplication()).getTeams().get(teamId);
	}

	/*
	 * Redraw
	 *
	 * Dessine l'activité
	 */
	public void redraw() {
		// Fill team data; a description edited on this screen is kept over the team's own
		String description = customDescription.length() != 0 ? customDescription : currentTeam.description;
		// When both texts are empty, both views keep their layout text.
		if (description.length() != 0) {
			((TextView) findViewById(R.id.currentTeamDescription)).setText(description);
			((EditText) findViewById(R.id.currentTeamDescriptionEdit)).setText(description);
		}

		DisplayHelpers.retroCompatibleSetLayerTypeSoftware(findViewById(R.id.dottedLine));
		DisplayHelpers.retroCompatibleSetLayerTypeSoftware(findViewById(R.id.dottedLine2));
		DisplayHelpers.retroCompatibleSetLayerTypeSoftware(findViewById(R.id.dottedLine3));

		// toggle switch button to validate finalization
		MySwitch mySwitch = (MySwitch) findViewById(R.id.validateFinalizationButton);
		// Checked is the resting state: turning the switch off sends the finalization through
		// clickHandle, and onNetworkError checks it again.
		mySwitch.setChecked(true);
		mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Validate the finalize activity
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					clickHandle(buttonView);
				}
			}
		});

		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

		// Fill the frame containing polls views
		LinearLayout validatedPollsFrame = (LinearLayout) findViewById(R.id.validatedPollsFrame);
		// Clearing first makes redraw repeatable, since every call rebuilds all poll frames from
		// the current state.
		validatedPollsFrame.removeAllViews();

		for (int i = 0; i < polls.length; i++) {
			Poll currentPoll = polls[i];

			View v = inflater.inflate(R.layout.finalization_poll, null);

			TextView pollTitle = (TextView) v.findViewById(R.id.pollTitle);

			// NONE_VALIDATED (0) means none of this poll's suggestions is selected. The highest
			// yesAnswerRatio is then picked automatically. The strict ">" keeps the earliest of
			// equal ratios, and max starting at -1 lets a ratio of 0 still be picked.
			if (validatedSuggestion(currentPoll) == NONE_VALIDATED) {
				Poll.Suggestion maxVoted = null;
				int max = -1;
				for (int k = 0; k < currentPoll.sortedSuggestions.length; k++) {
					Poll.Suggestion candidate = currentPoll.sortedSuggestions[k];
					if (candidate.yesAnswerRatio > max) {
						max = candidate.yesAnswerRatio;
						maxVoted = candidate;
					}
				}

				// automatically pick the best suggestion
				if (maxVoted != null) {
					// Recording the pick sends later redraws to the else branch, so the automatic
					// choice runs once per poll and is sent unless the user picks another one.
					selectedSuggestionIds.add(maxVoted.id);
					pollTitle.setText(maxVoted.formattedValue(getResources().getConfiguration().locale));
				}
			} else {
                Poll.Suggestion suggestion = currentPoll.suggestions.get(validatedSuggestion(currentPoll));
                pollTitle.setText(suggestion.formattedValue(getResources().getConfiguration().locale));
			}

			// Fill poll icon
			ImageView pollIcon = (ImageView) v.findViewById(R.id.pollIcon);
			pollIcon.setImageResource(DisplayHelpers.getValidatedPollImage(DisplayHelpers.getPollCode(currentPoll.category)));

			// Fill poll icon when current on
			ImageView pollIconGreen = (ImageView) v.findViewById(R.id.pollIconGreen);
			pollIconGreen.setImageResource(DisplayHelpers.getPollImage(DisplayHelpers.getPollCode(currentPoll.category)));

			LinearLayout suggestionsFrame = (LinearLayout) v.findViewById(R.id.suggestionFrame);

			// Add suggestions and their sub-app views
			if (currentPoll.suggestions.size() != 0) { // If there are
														// suggestions
				for (int g = 0; g < currentPoll.sortedSuggestions.length; g++) {
					Poll.Suggestion suggestion = currentPoll.sortedSuggestions[g];
					View w = inflater.inflate(R.layout.suggestion_item, null);

					w.findViewById(R.id.suggestionInfos).setTag(R.id.membersListFrame);

					// suggestion value
					TextView suggestionValue = (TextView) w.findViewById(R.id.suggestionValue);
					suggestionValue.setText(suggestion.formattedValue(getResources().getConfiguration().locale));

					// suggestion votes
					LinearLayout suggestionVotes = (LinearLayout) w.findViewById(R.id.suggestionVotes);
					TextView suggestionVotesText = (TextView) w.findViewById(R.id.suggestionVotesText);
					int voteNb = suggestion.votes.length;
					// A count of 2 gives "2 votes", while 1 and 0 give "1 vote" and "0 vote".
					suggestionVotesText.setText(voteNb + " " + (voteNb > 1 ? "votes" : "vote"));
					suggestionVotes.setTag(R.id.membersListFrame);

					// suggestion approval bar
					ProgressBar suggestionBar = (ProgressBar) w.findViewById(R.id.suggestionBar);
					suggestionBar.setProgress(suggestion.yesAnswerRatio);

					// Thumb
					ImageView memberAnswer = (ImageView) w.findViewById(R.id.thumb);
					// refreshThumbs relies on this entry existing for the suggestion.
					suggestionsThumbs.put(suggestion.id, memberAnswer);

					int suggestionVal;
					if (selectedSuggestionIds.contains(suggestion.id))
						suggestionVal = R.drawable.suggestion_selected;
					else
						suggestionVal = R.drawable.suggestion_unselected;

					memberAnswer.setImageResource(suggestionVal);
					memberAnswer.setTag(suggestion.id);

					// retrieve the members which have vote for this suggestion
					LinearLayout votersFrame = (LinearLayout) w.findViewById(R.id.membersListFrame);
					votersFrame.removeAllViews();

					// display the voters
					for (Poll.Suggestion.Vote vote : suggestion.votes) {
						RelativeLayout avatar = (RelativeLayout) inflater.inflate(R.layout.avatar_simple, null);
						TextView memberName = (TextView) avatar.findViewById(R.id.memberName);
						// getMember has to find every vote author in the application's team,
						// because the name is read from its result at once.
						User member = currentTeam().getMember(vote.authorId);
						memberName.setText(member.getFullName());
						votersFrame.addView(avatar);
					}

					// Replaces the tag set above with the id of the voters frame.
					suggestionVotes.setTag(votersFrame.getId());
					memberAnswer.setTag(suggestion.id);

					suggestionsFrame.addView(w);
				}

				// button to set/edit the answer
				v.setTag(currentPoll.id);
				v.findViewById(R.id.pollArrow).setVisibility(View.VISIBLE);
				RelativeLayout pollEdit = (RelativeLayout) v.findViewById(R.id.pollHeader);
				pollEdit.setTag(currentPoll.id);
				pollEdit.setVisibility(View.VISIBLE);

				validatedPollsFrame.addView(v);
			} else {
				// Poll without suggestions

				TextView pollTitle1 = (TextView) v.findViewById(R.id.pollTitle);
				pollTitle1.setVisibility(View.GONE);

				v.findViewById(R.id.pollArrow).setVisibility(View.GONE);

				v.findViewById(R.id.pollSet).setVisibility(View.VISIBLE);
				// Only polls without suggestions give the set button a tag; the pollSet case reads
				// it as the poll id.
				v.findViewById(R.id.pollSet).setTag(currentPoll.id);

				// A value already set for this poll is shown in place of the set button
				if (newSuggestions.has("" + currentPoll.id)) {
					pollTitle1.setVisibility(View.VISIBLE);
					pollTitle1.setText(newSuggestions.optString("" + currentPoll.id));
					v.findViewById(R.id.pollSet).setVisibility(View.GONE);
				}

				v.setTag(currentPoll.id);

				validatedPollsFrame.addView(v);
			}

		}

		// Resets every thumb from selectedSuggestionIds after all frames exist.
		refreshThumbs();
		DisplayHelpers.setGlobalFont(this);
	}

	/**
	 * Returns the id of the first selected suggestion of the poll, in SparseArray key order, or
	 * NONE_VALIDATED (0) when none is selected. The returned id is then used as a key into
	 * poll.suggestions.
	 */
	public int validatedSuggestion(Poll poll) {
		SparseArray<Poll.Suggestion> suggestions = poll.suggestions;

		for (int i = 0; i < suggestions.size(); i++) {
			if (selectedSuggestionIds.contains(suggestions.get(suggestions.keyAt(i)).id)) {
				return suggestions.get(suggestions.keyAt(i)).id;
			}
		}

		return NONE_VALIDATED;
	}

	/**
	 * Toggles a poll frame: it collapses when this frame is the open one, and expands otherwise.
	 * From clickHandle it is reached only after closeExpandedPoll has cleared expandedPollFrame,
	 * so that path always expands.
	 */
	public void setValidationMode(RelativeLayout pollFrame) {
		if (expandedPollFrame == pollFrame) {
			expandedPollFrame = null;
			((ImageView) pollFrame.findViewById(R.id.pollArrow)).setImageDrawable(getResources().getDrawable(R.drawable.triangle_right_grey));
			findViewById(R.id.footer).setVisibility(View.VISIBLE);
			pollFrame.findViewById(R.id.suggestionFrame).setVisibility(View.GONE);
			pollFrame.findViewById(R.id.pollIconGreen).setVisibility(View.GONE);

			TextView pollTitle = (TextView) pollFrame.findViewById(R.id.pollTitle);
			Poll currentPoll = findPollById((Integer) pollFrame.getTag());

			// The collapsed title shows the voting text until a suggestion is chosen.
			if (validatedSuggestion(currentPoll) == NONE_VALIDATED) {
				pollTitle.setText(getResources().getString(R.string.voting));
			} else {
				try {
					Poll.Suggestion suggestion = currentPoll.suggestions.get(validatedSuggestion(currentPoll));
					pollTitle.setText(suggestion.value);

					if (currentPoll.category.equals("date") || currentPoll.category.equals("dates")) {
						// Expects year-month-day numbers; a month part of 3 becomes Calendar month
						// index 2 after the minus one, as Calendar months start at 0.
						String[] dateData = suggestion.value.split("-");
						Calendar calendar = Calendar.getInstance();
						calendar.set(Integer.parseInt(dateData[0]), Integer.parseInt(dateData[1]) - 1, Integer.parseInt(dateData[2]));

						String toDisp = getResources().getString(R.string.date, getResources().getString(DisplayHelpers.getLongDay(calendar.get(Calendar.DAY_OF_WEEK))),
								getResources().getString(DisplayHelpers.getLongMonth(calendar.get(Calendar.MONTH))), calendar.get(Calendar.DAY_OF_MONTH));
						pollTitle.setText(toDisp);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}

		} else {
			pollFrame.findViewById(R.id.pollIconGreen).setVisibility(View.VISIBLE);
			((ImageView) pollFrame.findViewById(R.id.pollArrow)).setImageDrawable(getResources().getDrawable(R.drawable.triangle_down_grey));
			// The footer is hidden while a suggestion list is open.
			findViewById(R.id.footer).setVisibility(View.GONE);
			pollFrame.findViewById(R.id.suggestionFrame).setVisibility(View.VISIBLE);
			expandedPollFrame = pollFrame;
		}
	}

	/**
	 * Collapses the open frame the same way setValidationMode does, but leaves its title as it is.
	 */
	public void closeExpandedPoll() {
		if (expandedPollFrame != null) {
			((ImageView) expandedPollFrame.findViewById(R.id.pollArrow)).setImageDrawable(getResources().getDrawable(R.drawable.triangle_right_grey));
			expandedPollFrame.findViewById(R.id.suggestionFrame).setVisibility(View.GONE);
			expandedPollFrame.findViewById(R.id.pollIconGreen).setVisibility(View.GONE);
			expandedPollFrame = null;
			findViewById(R.id.footer).setVisibility(View.VISIBLE);
		}
	}

	/*
	 * SelectSuggestion
	 *
	 * Choisit la suggestion
	 */
	public void selectSuggestion(ImageView view) {
		// The tag is the suggestion id set in redraw; the scan finds the poll that holds it,
		// keeping the last match when several polls do.
		Poll currentPoll = null;
		for (Poll p : polls) {
			for (int i = 0; i < p.suggestions.size(); i++) {
				int k = p.suggestions.keyAt(i);
				// get the object by the key.
				Poll.Suggestion obj = p.suggestions.get(k);
				if (obj.id == (Integer) view.getTag()) {
					currentPoll = p;
				}
			}
		}
		if (currentPoll == null)
			throw new Error("Poll not retrieved");

		for (int i = 0; i < currentPoll.suggestions.size(); i++) {
			int k = currentPoll.suggestions.keyAt(i);
			// get the object by the key.
			Poll.Suggestion obj = currentPoll.suggestions.get(k);

			// The Integer cast selects ArrayList.remove(Object), which drops the id value; an int
			// would remove by index.
			selectedSuggestionIds.remove((Integer)obj.id);
		}

		// Uses the id as the SparseArray key, so this lookup needs keys equal to suggestion ids.
		selectedSuggestionIds.add(currentPoll.suggestions.get((Integer) view.getTag()).id);
		findViewById(R.id.footer).setVisibility(View.VISIBLE);
		// Rebuilding shows the new pick as the poll title and moves the selected thumb.
		redraw();
	}

	/*
	 * RefreshThumbs
	 *
	 * Rafraichi les thumbs
	 */
	public void refreshThumbs() {

		// Every suggestion in each poll's SparseArray needs a thumb registered by redraw, or the
		// map lookup returns null.
		for (int i = 0; i < polls.length; i++) {
			Poll currentPoll = polls[i];
			for (int l = 0; l < currentPoll.suggestions.size(); l++) {
				int k = currentPoll.suggestions.keyAt(l);
				// get the object by the key.
				Poll.Suggestion obj = currentPoll.suggestions.get(k);

				if (!selectedSuggestionIds.contains(obj.id)) {
					suggestionsThumbs.get(obj.id).setImageResource(R.drawable.suggestion_unselected);
				} else {
					suggestionsThumbs.get(obj.id).setImageResource(R.drawable.suggestion_selected);
				}
			}
		}
	}

	/*
	 * findPollById
	 *
	 * Retourne le sondage avec l'identifiant passé en paramètre
	 */
	public Poll findPollById(int id) {
		for (Poll poll : polls) {
			if (poll.id == id)
				return poll;
		}
		// An intent without pollId passes -1 here, which throws unless some poll has that id.
		throw new IllegalArgumentException("No poll for this id : " + id);
	}

	/**
	 * Nothing here clears it, so once set, every later onResume skips redraw.
	 */
	boolean from_intent = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 100 is the request code that openSuggestionPickerForPoll uses for all pickers.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				Poll currentPoll = findPollById(data.getIntExtra("pollId", -1));

				// Only classic values are handled; other value types and cancelled pickers change
				// nothing.
				if ((data.getStringExtra("valueType").equals("classic"))) {
					from_intent = true;
					// viewToSet is the pollSet button stored by the pollSet or frame click case.
					// Its parent is the poll frame, whose title now shows the picked value.
					RelativeLayout parent = (RelativeLayout) viewToSet.getParent();

					TextView pollTitle = (TextView) parent.findViewById(R.id.pollTitle);
					pollTitle.setVisibility(View.VISIBLE);
					pollTitle.setText(data.getStringExtra("value"));

					try {
						// Stored so that later redraws show the value and the validate case sends
						// it.
						newSuggestions.put("" + currentPoll.id, data.getStringExtra("value"));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					parent.findViewById(R.id.pollSet).setVisibility(View.GONE);
				}
			}
		}
	}

	/*
	 * ClickHandle
	 *
	 * Gère les clicks
	 */
	public void clickHandle(View view) {

		// Dispatches by view id; ids not listed here go to EventHelpers.
		switch (view.getId()) {
		// Validate finalization
		case R.id.validateFinalizationButton:
			// Dims the screen and shows the banner while the request runs; onNetworkError undoes
			// these three steps.
			DisplayHelpers.retroCompatibleSetAlpha(findViewById(R.id.footer), 0.1f);
			DisplayHelpers.retroCompatibleSetAlpha(findViewById(R.id.teamSummaryFrame), 0.1f);
			findViewById(R.id.finalizationBanner).setVisibility(View.VISIBLE);

			HashMap<String, String> params = new HashMap<String, String>();

			params.put("teamId", currentTeam.teamId + "");

			JSONArray newSuggestionsArray = new JSONArray();

			// Each entry becomes an object, so {"12":"Pizza"} turns into
			// [{"poll_id":"12","value":"Pizza"}], with poll_id kept as a string.
			Iterator<?> keys = newSuggestions.keys();

			while (keys.hasNext()) {
				String key = (String) keys.next();
				JSONObject newSuggestion = new JSONObject();
				try {
					newSuggestion.put("poll_id", key);
					newSuggestion.put("value", newSuggestions.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				newSuggestionsArray.put(newSuggestion);
			}

			params.put("newSuggestions", newSuggestionsArray.toString());

			JSONArray ids = new JSONArray();
			for (Integer sugId : selectedSuggestionIds) {
				ids.put(sugId);
			}

			params.put("validatedSuggestionsIds", ids.toString());
			// customDescription is only the "" constant or non-empty typed text, so the
			// description is sent only after a non-empty edit.
			if (customDescription != "")
				params.put("description", customDescription);

			NetworkHelpers NH = new NetworkHelpers(this, NetworkHelpers.FINALIZE);
			NH.importData(params);

			break;

		// Expand or collapse a poll
		case R.id.pollFinalizationLayout:

			// Computed before closeExpandedPoll clears expandedPollFrame; tapping the open frame
			// therefore only closes it.
			boolean collapse = (expandedPollFrame == view);
			closeExpandedPoll();

			try {
				// JSONObject.get throws when the key is missing, so the catch handles polls
				// without an entered value; a set button with no tag gives the key "null".
				newSuggestions.get(view.findViewById(R.id.pollSet).getTag() + "");

				int pollId = (Integer) view.getTag();
				Poll pollRef = findPollById(pollId);

				// launch poll feature; its result goes to this frame's set button
				viewToSet = view.findViewById(R.id.pollSet);
				openSuggestionPickerForPoll(pollRef, view);

			} catch (JSONException e) {
				// No new suggestion for this poll: toggle its suggestion list

				if (!collapse)
					setValidationMode((RelativeLayout) view);

			}

			break;

		// Button for setting value
		case R.id.pollSet:
			closeExpandedPoll();
			viewToSet = view;

			// The tag is the poll id given to this button in redraw.
			int pollId = (Integer) view.getTag();
			Poll pollRef = findPollById(pollId);

			// start picker suggestion activity
			openSuggestionPickerForPoll(pollRef, view);

			break;

		// Finalization done
		case R.id.finalizationDoneArrow:
			// Log analytic

            try {
                JSONObject trackParams = new JSONObject();
                trackParams.put("target", "popp_finalized");
                trackParams.put("team_id", currentTeam.teamId);
                ((WePopp)getApplication()).track("User action", trackParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }

			// Tracks the event, then leaves through the normal back navigation.
			onBackPressed();
			break;

		case R.id.thumb:
			selectSuggestion((ImageView) view);
			break;

		case R.id.headerNavImage:
			onBackPressed();
			break;

		// Edit the description
		case R.id.descriptionEditFrame:
			View currentTeamDescription = findViewById(R.id.currentTeamDescription);

			// The visible description view marks view mode; tapping switches to edit mode, and
			// tapping again saves and switches back.
			if (currentTeamDescription.getVisibility() == View.VISIBLE) {
				closeExpandedPoll();
				findViewById(R.id.currentTeamDescription).setVisibility(View.GONE);
				findViewById(R.id.descriptionEdit).setVisibility(View.GONE);
				findViewById(R.id.descriptionEditDone).setVisibility(View.VISIBLE);
				findViewById(R.id.footer).setVisibility(View.GONE);

				EditText descriptionEdit = (EditText) findViewById(R.id.currentTeamDescriptionEdit);
				descriptionEdit.setVisibility(View.VISIBLE);

				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				findViewById(R.id.currentTeamDescriptionEdit).requestFocus();
				mgr.showSoftInput(descriptionEdit, InputMethodManager.SHOW_IMPLICIT);
			} else {
				findViewById(R.id.descriptionEdit).setVisibility(View.VISIBLE);
				findViewById(R.id.descriptionEditDone).setVisibility(View.GONE);
				findViewById(R.id.footer).setVisibility(View.VISIBLE);

				EditText descriptionEdit = (EditText) findViewById(R.id.currentTeamDescriptionEdit);

				String description = descriptionEdit.getText().toString();

				// Empty text shows the no-description string but clears customDescription, so
				// nothing is sent and redraw falls back to the team's own description.
				if (description.length() == 0) {
					description = getResources().getString(R.string.no_description);
					customDescription = "";
				} else {
					customDescription = description;
				}

				((TextView) findViewById(R.id.currentTeamDescription)).setText(description);
				findViewById(R.id.currentTeamDescription).setVisibility(View.VISIBLE);

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(descriptionEdit.getWindowToken(), 0);
				findViewById(R.id.currentTeamDescriptionEdit).setVisibility(View.GONE);
			}
			break;
			
		default:
			// Its common to EventHelpers
			EventHelpers EvH = new EventHelpers(this);
			EvH.clickHandle(view);
			break;
		}
	}

	/**
	 * Opens a picker chosen by category, always with request code 100; the date picker is the only
	 * one not given the poll itself.
	 */
	public void openSuggestionPickerForPoll(Poll poll, View view) {

		// Case-sensitive, so a "dates" category goes to NewPollActivity even though
		// setValidationMode formats it as a date.
		if (poll.category.equals("date")) {
			Intent intent = new Intent(this, DatePickActivity.class);
			intent.putExtra("forFinalize", true);
			intent.putExtra("viewId", view.getId());
			intent.putExtra("pollsData", pollsData);
			intent.putExtra("teamData", currentTeam.toString());
			intent.putExtra("teamId", teamId);
			startActivityForResult(intent, 100);
		} else if (poll.category.equalsIgnoreCase("time") || poll.category.equalsIgnoreCase("starting_time") || poll.category.equalsIgnoreCase("cinema_session")) {
			Intent intent = new Intent(this, TimePickActivity.class);
			intent.putExtra("pollBackbone", poll.toString());
			intent.putExtra("forFinalize", true);
			intent.putExtra("viewId", view.getId());
			intent.putExtra("pollsData", pollsData);
			intent.putExtra("teamData", currentTeam.toString());
			intent.putExtra("teamId", teamId);
			startActivityForResult(intent, 100);
		} 

		else {
			Intent intent = new Intent(this, NewPollActivity.class);

			intent.putExtra("pollBackbone", poll.toString());
			intent.putExtra("forFinalize", true);
			intent.putExtra("viewId", view.getId());
			intent.putExtra("pollsData", pollsData);
			intent.putExtra("teamData", currentTeam.toString());
			intent.putExtra("teamId", teamId);
			startActivityForResult(intent, 100);
		}
	}

	/**
	 * Undoes the dimming and banner of the validate case. Checking the switch again passes true to
	 * its listener, which ignores it, so nothing is sent again until the user turns the switch
	 * off.
	 */
	public void onNetworkError() {
		DisplayHelpers.retroCompatibleSetAlpha(findViewById(R.id.footer), 1f);
		DisplayHelpers.retroCompatibleSetAlpha(findViewById(R.id.teamSummaryFrame), 1f);
		findViewById(R.id.finalizationBanner).setVisibility(View.GONE);
		((MySwitch) findViewById(R.id.validateFinalizationButton)).setChecked(true);
	}
}
