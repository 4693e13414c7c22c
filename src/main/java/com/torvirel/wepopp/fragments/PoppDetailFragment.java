/*
 * Builds and refreshes the detail screen for the current team inside the host MainActivity. It
 * covers the team header, the user's attendance switch, the validated polls, the member list, the
 * open polls with their suggestions and votes, and the admin finalize control. onCreateView
 * inflates the layout and hands it to redraw. redraw fills the content from currentTeam() and then
 * sets visibility from the activity's editMode and votesRecapIsExtended flags and from the team's
 * finalized and admin state. drawPollView, drawSuggestionView and redrawVotesForSuggestion build
 * nested rows on demand and tag each with its id as a String, so animateSuggestion and
 * refreshPollview can find them again in the activity's pollsFrame.
 */
package com.torvirel.wepopp.fragments;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appscumen.example.MySwitch;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torvirel.wepopp.MainActivity;
import com.torvirel.wepopp.R;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.EventHelpers;
import com.torvirel.wepopp.helpers.NetworkHelpers;
import com.torvirel.wepopp.structure.Poll;
import com.torvirel.wepopp.structure.Team;
import com.torvirel.wepopp.structure.User;
import com.torvirel.wepopp.structure.WePopp;

import java.util.HashMap;

public class PoppDetailFragment extends Fragment {

	/**
	 * Saved by onCreateView and used by every drawing method. Until then it is null, so redraw,
	 * drawPollView, drawSuggestionView or redrawVotesForSuggestion would throw a
	 * NullPointerException once they reach an inflate call.
	 */
	LayoutInflater inflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.e("Creating fragment...", "ahah");

		// Stored before redraw runs, since redraw and the poll builders inflate their rows through
		// this field rather than through a parameter.
		this.inflater = inflater;
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.fragment_popp_detail, container, false);
		// Content is filled first so that the font pass below reaches every view that redraw adds.
		// When no team is selected, redraw returns at once and the bare layout is returned.
		this.redraw(view);

		DisplayHelpers.setGlobalFontForView(view, getActivity());

		Log.e("Done creating fragment...", "ahah");
		return view;
	}

	/**
	 * Returns null while the fragment is detached from its activity, so callers can test for a
	 * missing team without a crash.
	 */
	private Team currentTeam() {

		return (mainActivity() == null) ? null : ((MainActivity) getActivity())
				.currentTeam();

	}

	/**
	 * A plain cast of the host activity, which returns null when detached. Any host other than
	 * MainActivity makes the cast throw ClassCastException. Callers that dereference the result
	 * without checking, such as redraw, assume the fragment is attached.
	 */
	private MainActivity mainActivity() {

		return (MainActivity) getActivity();

	}

	public void redraw(final View baseView) {

		// Nothing can be drawn without a team, so the view keeps its layout defaults.
		if (currentTeam() == null) {
			return;
		}

		final PullToRefreshScrollView mainView = (PullToRefreshScrollView) baseView
				.findViewById(R.id.mainView);
		// One helper instance is built per redraw and captured by the listener, so every pull
		// reuses it to send a REFRESH_TEAM import.
		final NetworkHelpers NH = new NetworkHelpers(getActivity(), NetworkHelpers.REFRESH_TEAM);
		mainView.setScrollingWhileRefreshingEnabled(true);
		mainView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {

				// Checked again at pull time because the fragment may have lost its activity or
				// team since the listener was set.
				if (currentTeam() == null) {
					return;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				// The id is sent as a string; for example, teamId 42 becomes "42".
				params.put("teamId", currentTeam().teamId + "");
				NH.importData(params);

			}
		});

		// Editing and refreshing are kept apart: edit mode disables the pull gesture, and
		// otherwise only a pull from the top starts it.
		if (mainActivity().editMode) {

			mainView.setMode(PullToRefreshBase.Mode.DISABLED);

		} else {

			mainView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		}

		final ImageView currentTeamSubNatureIcon = (ImageView) mainView
				.findViewById(R.id.currentTeamSubNatureIcon);
		// DisplayHelpers maps the nature string to a code and then maps that code to a drawable
		// resource.
		currentTeamSubNatureIcon.setImageResource(DisplayHelpers
				.getNatureImage(DisplayHelpers.getNatureCode(currentTeam().teamNature)));

		final EditText currentTeamNameEdit = (EditText) mainView
				.findViewById(R.id.currentTeamNameEdit);
		final EditText currentTeamDescriptionEdit = (EditText) mainView
				.findViewById(R.id.currentTeamDescriptionEdit);

		TextView currentTeamName = (TextView) mainView
				.findViewById(R.id.currentTeamName);
		final TextView currentTeamDescription = (TextView) mainView
				.findViewById(R.id.currentTeamDescription);

		// The read-only name and the edit fields get the same values; the visibility pass further
		// down decides which of them is shown.
		currentTeamName.setText(currentTeam().name);
		currentTeamNameEdit.setText(currentTeam().name);
		currentTeamDescriptionEdit.setText(currentTeam().description);

		// PLACE HOLDER FOR DESCRIPTION FRAME
		if (currentTeam().description.isEmpty()
				&& currentTeam().isCurrentUserAdmin()) {

			// An admin with an empty description sees a grey prompt text instead. A non-admin sees
			// the empty text, which hides descriptionFrame below.
			currentTeamDescription.setText(getResources().getString(
					R.string.no_description_yet));
			currentTeamDescription.setTextColor(getResources().getColor(
					R.color.$mediumGrey));

		} else {

			currentTeamDescription.setText(currentTeam().description);
			currentTeamDescription.setTextColor(getResources().getColor(
					R.color.$black));

		}

		final RelativeLayout descriptionFrame = (RelativeLayout) mainView
				.findViewById(R.id.descriptionFrame);
		descriptionFrame.setVisibility(View.GONE);
		// Decided from the displayed text, so the admin's placeholder keeps the frame. An empty
		// description with an admin gives a length above zero and VISIBLE; an empty one with a
		// non-admin gives length 0 and GONE. Edit mode later forces the frame visible regardless.
		if (currentTeamDescription.getText().length() > 0) {

			descriptionFrame.setVisibility(View.VISIBLE);

		}

		DisplayHelpers
				.retroCompatibleSetLayerTypeSoftware(mainView
						.findViewById(R.id.dottedLine1));
		DisplayHelpers
				.retroCompatibleSetLayerTypeSoftware(mainView
						.findViewById(R.id.dottedLine2));

		final MySwitch mySwitch = (MySwitch) mainView
				.findViewById(R.id.inviteFriendsButton);
		final EventHelpers EVH = new EventHelpers(getActivity());
		// Checked before the listener is attached, so the initial state fires nothing. Only
		// sliding the switch to unchecked calls clickHandle, making it a slide-to-trigger control.
		// The finalize and add-suggestion switches follow the same pattern.
		mySwitch.setChecked(true);
		mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					EVH.clickHandle(buttonView);
				}
			}

		});

		// STARTING TO HANDLE STATUS BUTTONS
		final User currentUser = currentTeam().getMyMember();
		// Requires getMyMember to return a member, since a null would throw here. The switch is
		// drawn in every mode; the visibility pass later hides its frame for admins.
		this.drawStatusSwitch(currentUser.status, mainView);

		// IF IN EDIT MODE WE DON'T DRAW THOSE ANYWAY
		if (!mainActivity().editMode) {

			// HANDLING VALIDATED POLLS
			LinearLayout validatedPollsFrame = (LinearLayout) mainView
					.findViewById(R.id.validatedPollsFrame);
			// Cleared first because redraw may run again on the same view, and the rows would
			// otherwise pile up.
			validatedPollsFrame.removeAllViews();
			if (currentTeam().finalized) {

				SparseArray<Poll> polls = currentTeam().getPolls();

				// The SparseArray is walked by index and read back by key, so gaps between poll
				// ids do not matter.
				for (int index = 0; index < polls.size(); index++) {

					int key = polls.keyAt(index);
					Poll currentPoll = polls.get(key);

					if (currentPoll.validated) {

						View v = inflater.inflate(R.layout.validated_poll,
								null);
						TextView pollTitle = (TextView) v
								.findViewById(R.id.pollTitle);
						TextView pollAddress = (TextView) v
								.findViewById(R.id.pollAddress);
						// The address is hidden by default and appears only when a validated
						// suggestion has a non-empty address. The title keeps its layout text when
						// no suggestion is validated.
						pollAddress.setText("");
						pollAddress.setVisibility(View.GONE);

						for (int indexBis = 0; indexBis < currentPoll.suggestions
								.size(); indexBis++) {

							int keyBis = currentPoll.suggestions.keyAt(indexBis);
							Poll.Suggestion suggestion = currentPoll.suggestions
									.get(keyBis);

							// If several suggestions are validated, each one overwrites the title
							// and possibly the address, so the last one in key order wins.
							if (suggestion.validated) {

								pollTitle.setText(suggestion
										.formattedValue(getResources()
												.getConfiguration().locale));

								if (!suggestion.content.get("address").equals(
										"")) {

									pollAddress.setText(suggestion.content
											.get("address"));
									pollAddress.setVisibility(View.VISIBLE);

								}
							}

						}

						ImageView pollIcon = (ImageView) v
								.findViewById(R.id.pollIcon);

						pollIcon.setImageResource(DisplayHelpers
								.getValidatedPollImage(DisplayHelpers.getPollCode(currentPoll.category)));
						validatedPollsFrame.addView(v);

					}

				}
			}

			// MEMBER LIST FOR MENU
			TextView memberList = (TextView) mainView
					.findViewById(R.id.membersListText);
			String otherMembers = currentTeam().getMemberListForMenuWithoutMe(
					getActivity());
			memberList.setText(otherMembers);

			// HANDLING MEMBERS
			LinearLayout membersFrame = (LinearLayout) mainView
					.findViewById(R.id.membersListFrame);
			// Cleared for the same reason as the validated polls frame, so repeated redraws do not
			// duplicate members.
			membersFrame.removeAllViews();
			// Starting at -1 forces a header before the first member, provided no real status
			// equals -1.
			int currentStatus = -1;

			for (int index = 0; index < currentTeam().sortedUserIds.length; index++) {

				User member = currentTeam().getMember(
						currentTeam().sortedUserIds[index]);

				// A header is inserted each time the status changes, so this relies on
				// sortedUserIds being grouped by status. Statuses A, A, B give header A, two
				// avatars, then header B and one avatar. An ungrouped A, B, A would produce three
				// headers.
				if (member.status != currentStatus) {

					currentStatus = member.status;
					RelativeLayout statusHeader = (RelativeLayout) inflater
							.inflate(R.layout.status_header, null);
					TextView statusLabel = (TextView) statusHeader
							.findViewById(R.id.statusLabel);
					statusLabel.setText(getResources().getString(
							member.getBeautifulStatusHeaderResource()));

					membersFrame.addView(statusHeader);

				}

				RelativeLayout avatar = (RelativeLayout) inflater.inflate(
						R.layout.avatar, null);
				ImageView img = (ImageView) avatar.findViewById(R.id.memberIcon);

				img.setImageBitmap(member.getBitmap(
						getActivity(),
						img,
						getResources().getDisplayMetrics().densityDpi));

				TextView memberName = (TextView) avatar
						.findViewById(R.id.memberName);
				memberName.setText(member.getFullName());

				membersFrame.addView(avatar);

			}

			View membersListSwitch = mainView.findViewById(R.id.membersListSwitch);
			
			// Tags the member-list switch with the members frame's view id, which links the
			// control to the list it concerns.
			membersListSwitch.setTag(membersFrame.getId());

		}

		// HANDLING POLLS
		LinearLayout pollsFrame = (LinearLayout) mainView
				.findViewById(R.id.pollsFrame);
		// Rebuilt from scratch on each redraw. Each poll card carries a String id tag that
		// refreshPollview and animateSuggestion search for later.
		pollsFrame.removeAllViews();
		Poll[] pollsToShow = currentTeam().getPollsToShow();

		for (int i = 0; i < pollsToShow.length; i++) {

			pollsFrame.addView(drawPollView(pollsToShow[i]));

		}

		// ADMIN CAN FINALIZE THE POPP
		if (currentTeam().isCurrentUserAdmin() && !mainActivity().editMode) {

			// Wires the finalize switch with the same checked-then-listen pattern. Whether the
			// frame ends up shown is settled in the visibility pass below.
			final RelativeLayout finalizeFrame = (RelativeLayout) mainView
					.findViewById(R.id.finalizeFrame);
			finalizeFrame.setVisibility(View.VISIBLE);

			final MySwitch finalizeSwitch = (MySwitch) finalizeFrame
					.findViewById(R.id.finalizePoppButton);
			final EventHelpers finalizeEventHelper = new EventHelpers(
					getActivity());
			finalizeSwitch.setChecked(true);
			finalizeSwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (!isChecked) {
								finalizeEventHelper.clickHandle(buttonView);
							}
						}

					});

		}

		// HANDLING MODE
		((PullToRefreshBase<ScrollView>) baseView.findViewById(R.id.mainView))
				.onRefreshComplete();
		// Baseline visibility for the default view mode. finalizeFrame is shown here but hidden
		// again below; it ends visible only for an admin of a non-finalized popp outside edit
		// mode. emptyPollsFrame stays only while some poll has no suggestion.
		mainView.findViewById(R.id.finalizeFrame).setVisibility(View.VISIBLE);
		mainView.findViewById(R.id.emptyPollsFrame).setVisibility(View.VISIBLE);
		mainView.findViewById(R.id.pollsFrame).setVisibility(View.VISIBLE);
		mainView.findViewById(R.id.currentTeamName).setVisibility(View.VISIBLE);
		mainView.findViewById(R.id.currentTeamDescription).setVisibility(
				View.VISIBLE);
		mainView.findViewById(R.id.validatedPollsFrame).setVisibility(
				View.VISIBLE);
		mainView.findViewById(R.id.statusSwitchFrame).setVisibility(
				View.VISIBLE);
		mainView.findViewById(R.id.membersFrame).setVisibility(View.VISIBLE);
		mainView.findViewById(R.id.validatedPollsFrame).setVisibility(
				View.VISIBLE);
		// Backgrounds default to light grey; only an admin of a finalized team gets light green
		// below.
		mainView.findViewById(R.id.validatedPollsFrame).setBackgroundColor(
				getResources().getColor(R.color.$lightGrey));
		mainView.findViewById(R.id.membersFrame).setBackgroundColor(
				getResources().getColor(R.color.$lightGrey));
		// dottedLine1 ends visible only for an admin of a finalized team outside edit mode.
		// dottedLine2 ends visible only before finalization and outside edit mode.
		mainView.findViewById(R.id.dottedLine1).setVisibility(View.GONE);
		mainView.findViewById(R.id.dottedLine2).setVisibility(View.VISIBLE);
		mainView.findViewById(R.id.membersListSwitch).setVisibility(View.VISIBLE);
		mainView.findViewById(R.id.pollBar).setVisibility(View.VISIBLE);
		// The poll bar starts in its collapsed recap state, with alpha 0.3 and the see-votes text.
		// An extended recap switches it to alpha 0.1 and the hide text.
		mainView.findViewById(R.id.pollBarText).setAlpha(0.3f);
		((TextView) mainView.findViewById(R.id.pollBarText)).setText(getResources().getString(R.string.see_votes_recap));
		mainView.findViewById(R.id.currentTeamNameEdit).setVisibility(
				View.GONE);
		mainView.findViewById(R.id.currentTeamDescriptionEdit).setVisibility(
				View.GONE);
		mainView.findViewById(R.id.finalizeFrame).setVisibility(View.GONE);

		// A team with a single member, who can only be the current user, hides the member-list
		// switch.
		if (currentTeam().members.length < 2) {

			mainView.findViewById(R.id.membersListSwitch).setVisibility(
					View.GONE);

		}

		// emptyPollsFrame stays only while getEmptyPolls returns at least one poll; finalization
		// or edit mode hide it regardless below.
		if (currentTeam().getEmptyPolls().size() == 0) {

			mainView.findViewById(R.id.emptyPollsFrame)
					.setVisibility(View.GONE);

		}

		// Admins never see the attendance switch frame. For an admin, a finalized team turns the
		// validated and members frames green and shows dottedLine1; otherwise the finalize frame
		// comes back.
		if (currentTeam().isCurrentUserAdmin()) {

			mainView.findViewById(R.id.statusSwitchFrame).setVisibility(
					View.GONE);

			if (currentTeam().finalized) {

				mainView.findViewById(R.id.validatedPollsFrame)
						.setBackgroundColor(
								getResources().getColor(R.color.$lightGreen));
				mainView.findViewById(R.id.membersFrame).setBackgroundColor(
						getResources().getColor(R.color.$lightGreen));
				mainView.findViewById(R.id.dottedLine1).setVisibility(
						View.VISIBLE);

			} else {

				mainView.findViewById(R.id.finalizeFrame).setVisibility(
						View.VISIBLE);

			}
		}

		// Once finalized, the open polls give way to the validated ones. pollsFrame reappears only
		// when the activity's votesRecapIsExtended flag is set, and a fixed event drops both
		// pollsFrame and the recap bar even then.
		if (currentTeam().finalized) {

			mainView.findViewById(R.id.emptyPollsFrame).setVisibility(View.GONE);
			mainView.findViewById(R.id.pollsFrame).setVisibility(View.GONE);
			mainView.findViewById(R.id.dottedLine2).setVisibility(View.GONE);

			if (mainActivity().votesRecapIsExtended) {
				
				mainView.findViewById(R.id.pollsFrame).setVisibility(View.VISIBLE);
				((TextView) mainView.findViewById(R.id.pollBarText)).setText(getResources().getString(R.string.hide_votes_recap));
				mainView.findViewById(R.id.pollBarText).setAlpha(0.1f);
				
			}
			
			if (currentTeam().isFixedEvent) {

				mainView.findViewById(R.id.pollsFrame).setVisibility(View.GONE);
				mainView.findViewById(R.id.pollBar).setVisibility(View.GONE);

			}

		} else {

			// Before finalization, the validated section and the recap bar stay hidden.
			mainView.findViewById(R.id.validatedPollsFrame).setVisibility(
					View.GONE);
			mainView.findViewById(R.id.pollBar).setVisibility(View.GONE);

		}

		// Edit mode runs last so its settings override every rule above. Of the earlier results,
		// only the edit fields, the description frame, the status switch frame (unless admin) and
		// the member-list switch (unless the team has one member) remain.
		if (mainActivity().editMode) {
			mainView.findViewById(R.id.currentTeamNameEdit).setVisibility(
					View.VISIBLE);
			mainView.findViewById(R.id.currentTeamDescriptionEdit)
					.setVisibility(View.VISIBLE);
			mainView.findViewById(R.id.descriptionFrame).setVisibility(View.VISIBLE);
			mainView.findViewById(R.id.currentTeamName).setVisibility(
					View.GONE);
			mainView.findViewById(R.id.currentTeamDescription).setVisibility(
					View.GONE);
			mainView.findViewById(R.id.pollsFrame).setVisibility(View.GONE);
			mainView.findViewById(R.id.pollBar).setVisibility(View.GONE);
			mainView.findViewById(R.id.dottedLine1).setVisibility(View.GONE);
			mainView.findViewById(R.id.dottedLine2).setVisibility(View.GONE);
			mainView.findViewById(R.id.emptyPollsFrame)
					.setVisibility(View.GONE);
			mainView.findViewById(R.id.validatedPollsFrame).setVisibility(
					View.GONE);
			mainView.findViewById(R.id.membersFrame).setVisibility(View.GONE);
			mainView.findViewById(R.id.finalizeFrame).setVisibility(View.GONE);

			RelativeLayout titleLayout = (RelativeLayout) baseView
					.findViewById(R.id.titleLayout);
			// The title area is emptied and then re-inflated with the layout for the current mode,
			// so repeated redraws never stack two titles.
			titleLayout.removeAllViews();
			inflater.inflate(R.layout.edit_mode_window_title, titleLayout);

		} else {

			RelativeLayout titleLayout = (RelativeLayout) baseView
					.findViewById(R.id.titleLayout);
			titleLayout.removeAllViews();
			inflater.inflate(R.layout.main_window_title, titleLayout);

			TextView chatNotificationsCount = (TextView) baseView
					.findViewById(R.id.chatNotificationsCount);
			TextView globalNotificationsCount = (TextView) baseView
					.findViewById(R.id.globalNotificationsCount);
			// Each badge is hidden at zero and otherwise shows the count as text; for example, 3
			// unseen messages show "3".
			chatNotificationsCount.setVisibility(View.GONE);

			if (currentTeam().unseenMessagesNb > 0) {
				chatNotificationsCount.setVisibility(View.VISIBLE);
				chatNotificationsCount.setText(currentTeam().unseenMessagesNb
						+ "");
			}

			// The global count comes from the application object, which must be a WePopp for this
			// cast to hold.
			int globalNotificationsNb = ((WePopp) getActivity()
					.getApplication())
					.getGlobalNotificationCountForTeam(currentTeam());
			globalNotificationsCount.setVisibility(View.GONE);
			if (globalNotificationsNb > 0) {
				globalNotificationsCount.setVisibility(View.VISIBLE);
				globalNotificationsCount.setText(globalNotificationsNb + "");
			}
			
			

		}

		// The lookup may return null, so the team id is attached as the tag only when the chat
		// image exists.
		if (baseView.findViewById(R.id.headerChatImage) != null) {

			baseView.findViewById(R.id.headerChatImage).setTag(
					currentTeam().teamId);

		}

	}

	/**
	 * Builds one poll card with its question, an optional map icon, suggestion rows in sorted
	 * order and the add-suggestion switch. The returned view is tagged with the poll id as a
	 * String (poll 7 gives "7"), which is what refreshPollview compares against.
	 */
	public View drawPollView(Poll poll) {

		View v = inflater.inflate(R.layout.poll, null);
		DisplayHelpers.retroCompatibleSetLayerTypeSoftware(v
				.findViewById(R.id.dottedLine));

		TextView pollTitle = (TextView) v.findViewById(R.id.pollTitle);
		pollTitle.setText(poll.question);

		ImageView pollMap = (ImageView) v.findViewById(R.id.pollMaps);
		pollMap.setVisibility(View.GONE);
		if (poll.hasMap) {

			pollMap.setVisibility(View.VISIBLE);
			// The map icon carries the poll id only when the poll has a map; otherwise it stays
			// hidden with no tag set here.
			pollMap.setTag(poll.id);

		}

		LinearLayout suggestionsFrame = (LinearLayout) v
				.findViewById(R.id.suggestionFrame);
		suggestionsFrame.removeAllViews();

		for (int j = 0; j < poll.sortedSuggestions.length; j++) {

			Poll.Suggestion suggestion = poll.sortedSuggestions[j];

			// sortedSuggestions sets the order, but only suggestions still present in the
			// suggestions SparseArray are drawn. An id removed there is skipped even if it remains
			// in the sorted array.
			if (poll.suggestions.get(suggestion.id, null) != null) {

				suggestionsFrame.addView(drawSuggestionView(suggestion));

			}

		}

		// The placeholder depends on the SparseArray's size, not on how many rows were drawn
		// above.
		if (poll.suggestions.size() == 0) {

			suggestionsFrame.addView(inflater.inflate(
					R.layout.no_suggestion_item, null));

		}

		MySwitch addSuggestionButton = (MySwitch) v
				.findViewById(R.id.addASuggestion);
		// This tag is the poll id itself, not the String form used on the card's own tag.
		addSuggestionButton.setTag(poll.id);
		addSuggestionButton.setChecked(true);

		// The switch's on-text and its thumb drawable both come from the poll category: the text
		// uses the extended code and the thumb uses the plain code.
		addSuggestionButton.setTextOn(getResources().getString(
				DisplayHelpers.getCall2Action(DisplayHelpers.getPollCodeExtended(poll.category))));
		
		Drawable thumb = getResources().getDrawable(DisplayHelpers.getThumb(DisplayHelpers.getPollCode(poll.category)));
		addSuggestionButton.switchDrawable(thumb);
		
		
		final EventHelpers EVH = new EventHelpers(getActivity());
		addSuggestionButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!isChecked) {
							EVH.clickHandle(buttonView);
						}
					}

				});

		RelativeLayout AddASuggestionButtonFrame = (RelativeLayout) v
				.findViewById(R.id.addASuggestionFrame);
		AddASuggestionButtonFrame.setVisibility(View.VISIBLE);
		// Suggestions cannot be added once the team is finalized or while in edit mode.
		if (currentTeam().finalized || mainActivity().editMode) {

			AddASuggestionButtonFrame.setVisibility(View.GONE);

		}

		v.setTag("" + poll.id);
		return v;
	}

	/**
	 * Builds a suggestion row tagged with its id as a String, which is what animateSuggestion
	 * matches on. Rows with one of the two special content types replace the plain text with a
	 * richer layout. Votes are drawn without animation at the end.
	 */
	public View drawSuggestionView(final Poll.Suggestion suggestion) {

		View v = inflater.inflate(R.layout.suggestion_item, null);
		v.setTag("" + suggestion.id);

		TextView suggestionValue = (TextView) v
				.findViewById(R.id.suggestionValue);
		suggestionValue.setText(suggestion.formattedValue(getResources()
				.getConfiguration().locale));

		final FrameLayout suggestionValueFrame = (FrameLayout) v
				.findViewById(R.id.suggestionValueFrame);

		// For place-type content, the plain value line is hidden and the name and address from the
		// content map are shown in its frame instead.
		if (suggestion.contentType.equals("GooglePlace")) {

			suggestionValue.setVisibility(View.GONE);

			LinearLayout GooPla = (LinearLayout) inflater.inflate(
					R.layout.google_place_suggestion, null);
			TextView gooPlaName = (TextView) GooPla
					.findViewById(R.id.googlePlaceName);
			gooPlaName.setText(suggestion.content.get("name"));
			TextView gooPlaAddress = (TextView) GooPla
					.findViewById(R.id.googlePlaceAddress);
			gooPlaAddress.setText(suggestion.content.get("address"));
			suggestionValueFrame.addView(GooPla);

		}

		// Restaurant-type content adds categories, an image loaded from image_url by
		// UrlImageViewHelper, price, rating and a deep link stored as the link view's tag. The two
		// checks are separate, but a single contentType can match only one of them.
		if (suggestion.contentType.equals("LaFourchetteRestaurant")) {

			suggestionValue.setVisibility(View.GONE);

			LinearLayout LaF = (LinearLayout) inflater.inflate(
					R.layout.la_fourchette_suggestion, null);

			TextView gooPlaName = (TextView) LaF
					.findViewById(R.id.googlePlaceName);
			gooPlaName.setText(suggestion.content.get("name"));

			TextView restaurantType = (TextView) LaF
					.findViewById(R.id.restaurantType);
			restaurantType.setText(suggestion.content.get("categories"));

			ImageView restaurantPreview = (ImageView) LaF
					.findViewById(R.id.restaurantPreview);
			UrlImageViewHelper.setUrlDrawable(restaurantPreview,
					suggestion.content.get("image_url"));

			TextView restaurantPrice = (TextView) LaF
					.findViewById(R.id.restaurantPrice);
			restaurantPrice.setText(suggestion.getPrice());

			TextView restaurantNotation = (TextView) LaF
					.findViewById(R.id.restaurantNotation);
			restaurantNotation.setText(suggestion.getNotation());

			LaF.findViewById(R.id.linkToLf).setTag(
					suggestion.content.get("deep_link"));

			TextView gooPlaAddress = (TextView) LaF
					.findViewById(R.id.googlePlaceAddress);

			gooPlaAddress.setText(suggestion.content.get("address"));
			suggestionValueFrame.addView(LaF);

		}

		v.findViewById(R.id.suggestionInfos).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {

						// Returning true even when detached consumes the long click without doing
						// anything.
						if (mainActivity() == null) {

							return true;

						}

						// The activity remembers which suggestion the menu was opened for.
						mainActivity().selectedSuggestion = suggestion;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mainActivity());
						builder.setTitle(mainActivity().getResources()
								.getString(R.string.suggestion_options));

						CharSequence[] choiceList;

						// Owners and admins get two items, copy and delete; everyone else gets
						// only copy. Item 0 is always copy, so which equal to 1 can only come from
						// the two-item menu.
						if (suggestion.iOwnIt
								|| currentTeam().isCurrentUserAdmin()) {

							CharSequence[] adminChoices = {
									mainActivity()
											.getResources()
											.getString(
													R.string.copy_to_clipboard),
									mainActivity().getResources().getString(
											R.string.delete_suggestion) };
							choiceList = adminChoices;

						} else {

							CharSequence[] copyOnlyChoices = { mainActivity()
									.getResources().getString(
											R.string.copy_to_clipboard) };
							choiceList = copyOnlyChoices;
						}

						builder.setItems(choiceList,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										if (which == 0) {

											suggestion
													.copyContentToClipboard(mainActivity());

										} else {

											HashMap<String, String> params = new HashMap<String, String>();
											// deleteSuggestion returns the owning poll, or null
											// when the removal is refused; the dialog below
											// explains the refusal as the popp needing at least
											// one date.
											Poll poll = currentTeam()
													.deleteSuggestion(
															suggestion);
											if (poll != null) {
												// The local poll card is redrawn before the delete
												// request is sent, so the row disappears without
												// waiting for the network.
												refreshPollview(poll);

												params.put("suggestionId",
														suggestion.id + "");
												NetworkHelpers NH = new NetworkHelpers(
														mainActivity(), NetworkHelpers.DELETE_SUGGESTION);
												NH.importData(params);
											} else {

												new AlertDialog.Builder(
														mainActivity())
														.setTitle(
																getResources()
																		.getString(
																				R.string.cant_delete_suggestion))
														.setMessage(
																getResources()
																		.getString(
																				R.string.popp_must_have_at_least_one_date))
														.setNegativeButton(
																getResources()
																		.getString(
																				R.string.dialog_ok),
																new DialogInterface.OnClickListener() {
																	// The listener does nothing, so the button only
																	// closes the dialog.
																	public void onClick(
																			DialogInterface dialog,
																			int id) {
																	}
																}).show();

											}

										}
									}
								});
						AlertDialog alert = builder.create();
						alert.show();

						return true;
					}

				});

		redrawVotesForSuggestion(v, suggestion, false);

		return v;

	}

	/**
	 * Refreshes an existing suggestion row: vote count, yes bar, thumb or trash icon, voter names
	 * and arrow. It therefore serves both first drawing and later updates.
	 */
	public void redrawVotesForSuggestion(View v, Poll.Suggestion suggestion,
			Boolean animated) {

		// The info area's tag is the resource id of the voters frame.
		v.findViewById(R.id.suggestionInfos).setTag(R.id.membersListFrame);

		// SETTING VOTES
		LinearLayout suggestionVotes = (LinearLayout) v
				.findViewById(R.id.suggestionVotes);
		TextView suggestionVotesText = (TextView) v
				.findViewById(R.id.suggestionVotesText);

		int voteNb = suggestion.votes.length;
		// The singular is used only for 0 and 1: 0 gives "0 vote", 1 gives "1 vote" and 4 gives "4
		// votes".
		suggestionVotesText.setText(voteNb + " " + (voteNb > 1 ? "votes" : "vote"));

		ProgressBar suggestionBar = (ProgressBar) v
				.findViewById(R.id.suggestionBar);

		// A zero ratio is drawn as 2 so the bar never looks empty; any other value is used as is,
		// so 0 gives 2 and 60 gives 60.
		int progress = (suggestion.yesAnswerRatio == 0) ? 2
				: suggestion.yesAnswerRatio;

		if (animated) {

			// Animates from the bar's current progress to the target over 300 ms, slowing down
			// toward the end.
			ObjectAnimator animation = ObjectAnimator.ofInt(suggestionBar,
					"progress", progress);
			animation.setDuration(300);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.start();

		} else {

			suggestionBar.setProgress(progress);

		}

		// SETTING MEMBERS ANSWER
		v.findViewById(R.id.thumb).setVisibility(View.VISIBLE);
		// These defaults put the thumb back and hide the trash, because a row being redrawn may
		// still carry the other mode's state.
		v.findViewById(R.id.trash).setVisibility(View.GONE);

		// In edit mode the thumb gives way to a trash icon, which is shown and tagged with the
		// suggestion id only for suggestions the user owns. Outside edit mode the thumb image
		// reflects myVote and carries the suggestion id.
		if (mainActivity().editMode) {

			v.findViewById(R.id.thumb).setVisibility(View.GONE);
			if (suggestion.iOwnIt) {
				v.findViewById(R.id.trash).setTag(suggestion.id);
				v.findViewById(R.id.trash).setVisibility(View.VISIBLE);
			}

		} else {

			ImageView memberAnswer = (ImageView) v.findViewById(R.id.thumb);
			memberAnswer
					.setImageResource(suggestion.myVote ? R.drawable.thumb_selected
							: R.drawable.thumb_unselected);
			memberAnswer.setTag(suggestion.id);

		}

		LinearLayout votersFrame = ((LinearLayout) v
				.findViewById(R.id.membersListFrame));
		// Cleared before refilling so that redrawing the same row does not duplicate voters.
		votersFrame.removeAllViews();

		suggestionVotes.setTag(votersFrame.getId());

		for (Poll.Suggestion.Vote vote : suggestion.votes) {

			// Each vote's author must be found by getMember, since a missing member would throw at
			// getFullName.
			User member = currentTeam().getMember(vote.authorId);

			RelativeLayout avatar = (RelativeLayout) inflater.inflate(
					R.layout.avatar_simple, null);
			TextView memberName = (TextView) avatar
					.findViewById(R.id.memberName);
			memberName.setText(member.getFullName());
			votersFrame.addView(avatar);
		}

		// With no votes the arrow becomes INVISIBLE and keeps its space; in edit mode it becomes
		// GONE.
		v.findViewById(R.id.redRightArrow).setVisibility(View.VISIBLE);
		if (suggestion.votes.length == 0) {

			v.findViewById(R.id.redRightArrow).setVisibility(View.INVISIBLE);

		}

		// A finalized team hides the thumb in any mode.
		if (currentTeam().finalized) {

			v.findViewById(R.id.thumb).setVisibility(View.GONE);

		}

		if (mainActivity().editMode) {

			v.findViewById(R.id.redRightArrow).setVisibility(View.GONE);

		}

	}

	/**
	 * Resets both buttons to the neutral look first so a repeated call never keeps colours from
	 * the previous status. Tags name the action a button triggers; an empty tag marks the side
	 * already selected. A status matching none of the User constants leaves the neutral look with
	 * the left text as set in the layout.
	 */
	public void drawStatusSwitch(int status, View root) {

		View statusSwitch = root.findViewById(R.id.statusSwitch);
		Button leftButton = (Button) statusSwitch
				.findViewById(R.id.statusSwitchLeftButton);
		Button rightButton = (Button) statusSwitch
				.findViewById(R.id.statusSwitchRightButton);
		View declinedMessage = root.findViewById(R.id.declinedMessage);

		rightButton.setText(getResources().getString(R.string.declined));
		leftButton.setBackgroundColor(getResources()
				.getColor(R.color.$lightGrey));
		rightButton.setBackgroundColor(getResources()
				.getColor(R.color.$lightGrey));
		leftButton.setTextColor(getResources().getColor(R.color.$textGrey2));
		rightButton.setTextColor(getResources().getColor(R.color.$textGrey2));
		rightButton.setTag("declined");
		declinedMessage.setVisibility(View.GONE);

		switch (status) {

		// IF STATUS IS PENDING
		case User.INVITED:

			leftButton.setText(getResources().getString(R.string.attending));
			leftButton.setTag("attending");

			break;

		// IF STATUS IS ACTUALLY COMING
		case User.ATTENDING:

			leftButton.setBackgroundColor(getResources().getColor(
					R.color.$darkMediumGreen));
			leftButton.setTextColor(getResources().getColor(R.color.$white));
			leftButton.setTag("");
			leftButton.setText(getResources().getString(R.string.attending));

			break;

		// IF MEMBER IS NOT COMING
		case User.DECLINED:

			rightButton.setTag("");
			rightButton.setBackgroundColor(getResources().getColor(
					R.color.$red));
			rightButton.setTextColor(getResources().getColor(R.color.$white));

			// A declined member's way back depends on finalization: the left button offers
			// confirmed for a finalized team and attending otherwise.
			if (currentTeam().finalized) {

				leftButton.setTag("confirmed");
				leftButton.setText(getResources().getString(R.string.confirmed));

			} else {

				leftButton.setTag("attending");
				leftButton.setText(getResources().getString(R.string.attending));

			}

			declinedMessage.setVisibility(View.VISIBLE);

			break;

		// IF STATUS IS PENDING AND THE POPP IS ALREADY CONFIRMED
		case User.WAITING_FOR_CONFIRMATION:

			leftButton.setText(getResources().getString(R.string.confirmed));
			leftButton.setTag("confirmed");

			break;

		// IF STATUS IS ACTUALLY COMING AND THE POPP IS ALREADY CONFIRMED
		case User.CONFIRMED:

			leftButton.setBackgroundColor(getResources().getColor(
					R.color.$darkMediumGreen));
			leftButton.setTextColor(getResources().getColor(R.color.$white));
			leftButton.setTag("");
			leftButton.setText(getResources().getString(R.string.confirmed));

			break;

		}

	}

	/**
	 * Searches the activity's pollsFrame rather than the fragment's own view, walking every poll
	 * card and every suggestion row. Each row whose tag equals the suggestion id as a String gets
	 * an animated vote redraw. Only rows from drawSuggestionView carry such tags, hence the null
	 * check.
	 */
	public void animateSuggestion(Poll.Suggestion suggestion) {

		ViewGroup pollsFrame = (ViewGroup) getActivity().findViewById(
				R.id.pollsFrame);

		for (int i = 0; i < pollsFrame.getChildCount(); i++) {

			ViewGroup suggestionsFrame = (ViewGroup) pollsFrame.getChildAt(i)
					.findViewById(R.id.suggestionFrame);

			for (int j = 0; j < suggestionsFrame.getChildCount(); j++) {

				ViewGroup suggestionView = (ViewGroup) suggestionsFrame
						.getChildAt(j);

				if (suggestionView.getTag() != null
						&& suggestionView.getTag().equals("" + suggestion.id)) {

					redrawVotesForSuggestion(suggestionView, suggestion, true);

				}
			}
		}

	}

	public void refreshPollview(Poll poll) {

		ViewGroup pollsFrame = (ViewGroup) getActivity().findViewById(
				R.id.pollsFrame);

		for (int i = 0; i < pollsFrame.getChildCount(); i++) {

			View pollView = pollsFrame.getChildAt(i);
			// drawPollView tags each card with the poll id as a String, so this comparison is
			// between two strings.
			if (pollView.getTag().equals("" + poll.id)) {

				// The card is replaced at the same index, which keeps the order of the polls.
				pollsFrame.removeViewAt(i);
				pollsFrame.addView(drawPollView(poll), i);

			}
		}
		
		// The newly inflated card has not been through a font pass, so the font is applied again
		// across the activity.
		DisplayHelpers.setGlobalFont(getActivity());

	}

}
