package com.torvirel.wepopp.structure;

import android.app.Activity;
import android.util.SparseArray;

import com.torvirel.wepopp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * object representing a Team. It mostly run local processing to display and
 * manage polls, suggestions and votes
 * 
 */
public class Team {

	/**
	 * The raw JSON data to build the team
	 */
	public JSONObject backbone;

	/** nature of the team */
	public String			teamNature;

	/** api team id */
	public int				teamId;

	/** name of the team */
	public String			name;

	/** team url */
	public String			url;

	/** team description */
	public String			description;

	/** id of the current user */
	public long				myUserId;

	/** members of the team */
	public User[]			members;

	/**
	 * id of the members, in the order they were received
	 */
	public long[]			sortedUserIds;

	/** the polls relative to this team. published or not. */
	private SparseArray<Poll>	polls;

	/** tell if this team is finalized or not */
	public boolean			finalized;

	/** date string, formatted as yyyy-MM-dd */
	public String			dateToBe;

	/**
	 * id of the polls, ordered to match the array returned by getPollsToShow
	 */
	public int[]			sortedPollIds;

	/**
	 * flag telling if the team is a fixed event
	 */
	public boolean			isFixedEvent;

	/** number of unseen messages */
	public int				unseenMessagesNb;

	/** number of unseen notifications nb */
	public int				unseenNotifsNb;

	/** messages exchanged by group members */
	public ChatMessage[]	messages;

	/**
	 * Fields are read in order inside one try, so a missing or mistyped key stops parsing there
	 * and every later field keeps its default (null arrays, 0, false).
	 */
	public Team(JSONObject backbone) {
		this.backbone = backbone;
		try {
			teamNature = backbone.getString("team_nature");
			teamId = backbone.getInt("team_id");
			name = backbone.getString("name");
			url = backbone.getString("team_url");
			description = backbone.getString("description");

			myUserId = backbone.getLong("my_user_id");
			// Polls are keyed by their position in the JSON array, not by poll id. Lookups by id
			// therefore scan the values, and the getters below re-key their results by p.id.
			polls = setPolls(backbone.getJSONArray("polls"));
			members = setMembers(backbone.getJSONArray("members"));
			// Members are parsed a second time here, so sortedUserIds[i] is always the id of
			// members[i].
			sortedUserIds = buildSortedUserIds(backbone.getJSONArray("members"));
			finalized = backbone.getBoolean("finalized");
			dateToBe = backbone.getString("date_to_be");

			// Built from the same JSON array as polls, so this holds the server's poll order,
			// which getPollsToShow relies on.
			sortedPollIds = buildSortedPollIds(backbone.getJSONArray("polls"));
			isFixedEvent = backbone.getBoolean("is_fixed_event");
			unseenMessagesNb = backbone.getInt("unseen_messages_nb");
			unseenNotifsNb = backbone.getInt("unseen_notifications_number");

			messages = setMessages(backbone.getJSONArray("messages"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Getter for the current user's object
	 */
	public User getMyMember() {
		// Returns null when myUserId is not among members; isCurrentUserAdmin expects it to be
		// present.
		return getMember(myUserId);
	}

	/*
	 * get a User object determined by its user_id
	 */
	public User getMember(long user_id) {

		for (int i = 0; i < members.length; i++) {
			if (members[i].id == user_id) return members[i];
		}

		return null;
	}

	/**
	 * Return the raw JSON data of the team as a string
	 */
	@Override
	public String toString() {
		return backbone.toString();
	}

	/**
	 * format date into something humans can appreciate
	 * 
	 * @param locale
	 * @return
	 */
	public String formattedDateToBe(Locale locale) {
		SimpleDateFormat format;
		String ret = "";
		try {
			format = new SimpleDateFormat("yyyy-MM-dd");

			Date d = null;

			// Parsing uses the default locale; only the output pattern below uses the given
			// locale.
			d = format.parse(dateToBe);

			format = new SimpleDateFormat("EEEE dd MMMM", locale);

			ret = format.format(d);

			// Upper-cases the first letter, since some locales write day names in lowercase. On a
			// parse failure the method returns "".
			ret = ret.substring(0, 1).toUpperCase() + ret.substring(1);
		} catch (ParseException e) {
			// do nothing
		}

		return ret;
	}

	/**
	 * convert backbone messages to ChatMessage objects
	 * 
	 * @param cMessages
	 * @return
	 */
	public ChatMessage[] setMessages(JSONArray cMessages) throws JSONException {
		ChatMessage[] ret = new ChatMessage[cMessages.length()];

		for (int i = 0; i < cMessages.length(); i++) {
			ChatMessage m = new ChatMessage((JSONObject) cMessages.get(i));

			ret[i] = m;
		}

		return ret;
	}

	/*
	 * instanciate Poll objects based on JSON data from the server
	 */
	public SparseArray<Poll> setPolls(JSONArray polls) throws JSONException {
		SparseArray<Poll> ret = new SparseArray<Poll>();

		for (int i = 0; i < polls.length(); i++) {
			Poll m = new Poll((JSONObject) polls.get(i));

			ret.put(i, m);
		}

		return ret;
	}

	public boolean isCurrentUserAdmin() {
		return getMyMember().admin;
	}

	/*
	 * Return the validated polls of this group
	 */
	public SparseArray<Poll> getValidatedPolls() {
		SparseArray<Poll> validatedPolls = new SparseArray<Poll>();

		for (int i = 0; i < polls.size(); i++) {
			int pollId = polls.keyAt(i);
			Poll p = polls.get(pollId);
			if (p.validated) {
				validatedPolls.put(p.id, p);
			}
		}

		return validatedPolls;
	}

	/*
	 * Return the unvalidated polls of this group
	 */
	public SparseArray<Poll> getUnvalidatedPolls() {
		SparseArray<Poll> unvalidatedPolls = new SparseArray<Poll>();

		for (int i = 0; i < polls.size(); i++) {
			int pollId = polls.keyAt(i);
			Poll p = polls.get(pollId);
			if (!p.validated && !p.isEmpty()) {
				unvalidatedPolls.put(p.id, p);
			}
		}

		return unvalidatedPolls;
	}

	/*
	 * Return the polls to show for this group, in sorted order
	 */
	public Poll[] getPollsToShow() {
		// Keyed by poll id, so polls that share an id collapse into one entry.
		SparseArray<Poll> pollsToShow = new SparseArray<Poll>();
		for (int i = 0; i < polls.size(); i++) {
			int pollId = polls.keyAt(i);
			Poll p = polls.get(pollId);
			/*
			 * If team is finalized and the poll has no suggestions we don't
			 * include this poll in the result.
			 */
			if ((!finalized || p.suggestions.size() > 0)) {
				pollsToShow.put(p.id, p);
			}
		}

		// Sized from the filtered set and filled in sortedPollIds order. Every kept poll has its
		// id in sortedPollIds because both come from the same JSON.
		Poll[] result = new Poll[pollsToShow.size()];

		int insertIndex = 0;
		// go through sorted list in order to always output polls always in the
		// same order
		for (int i = 0; i < sortedPollIds.length; i++) {
			Poll p = pollsToShow.get(sortedPollIds[i]);
			if (p != null) {
				result[insertIndex] = p;
				insertIndex++;
			}
		}

		return result;
	}

	public SparseArray<Poll> getPolls() {
		SparseArray<Poll> toSend = new SparseArray<Poll>();
		for (int i = 0; i < polls.size(); i++) {
			int pollId = polls.keyAt(i);
			Poll p = polls.get(pollId);
			toSend.put(p.id, p);
		}
		return toSend;
	}

	/*
	 * Return the polls with no suggestion in this group
	 */
	public SparseArray<Poll> getEmptyPolls() {
		SparseArray<Poll> emptyPolls = new SparseArray<Poll>();

		for (int i = 0; i < polls.size(); i++) {
			int pollId = polls.keyAt(i);
			Poll p = polls.get(pollId);
			if (!p.validated && p.isEmpty()) {
				emptyPolls.put(p.id, p);
			}
		}

		return emptyPolls;
	}

	/*
	 * Return the list of user ids of the group in a sorted order
	 */
	public long[] buildSortedUserIds(JSONArray users) throws JSONException {
		long[] result = new long[users.length()];

		for (int i = 0; i < users.length(); i++) {
			User m = new User((JSONObject) users.get(i));
			result[i] = m.id;
		}

		return result;
	}

	/*
	 * Return the list of the poll ids of the group in a sorted order
	 */
	public int[] buildSortedPollIds(JSONArray pollsJSON) throws JSONException {
		int[] result = new int[pollsJSON.length()];

		for (int i = 0; i < pollsJSON.length(); i++) {
			Poll p = new Poll((JSONObject) pollsJSON.get(i));
			result[i] = p.id;
		}

		return result;
	}

	/*
	 * Use to return the users of the group and set them in a list
	 */
	public User[] setMembers(JSONArray users) throws JSONException {
		User[] membersArray = new User[users.length()];

		for (int i = 0; i < users.length(); i++) {
			User u = new User((JSONObject) users.get(i)); // push them all into
															// the array
			membersArray[i] = u;
		}

		return membersArray;
	}

	public String getMemberListForMenu(Activity activity) {
		// -1 excludes nobody, as long as no member has id -1.
		return getMemberListForMenuWithoutUserId(-1, activity);
	}

	public String getMemberListForMenuWithoutMe(Activity activity) {
		return getMemberListForMenuWithoutUserId(myUserId, activity);
	}

	// TODO : this method is too long
	public String getMemberListForMenuWithoutUserId(long userId, Activity activity) {
		int MAXLENGTH = 30;
		/**
		 * list a sparse array of the list of members of the group parse the
		 * result and output it in the string called membersList
		 */
		SparseArray<User> membersWithoutMe = new SparseArray<User>();

		for (int i = 0; i < members.length; i++) {
			User user = members[i];
			// if you are not in it, add it to the list
			if (user.id != userId) {
				// Keyed by index in members, so keyAt order follows the members array.
				membersWithoutMe.put(i, user);
			}
		}

		String membersList;
		// if just you in the group yourself
		if (membersWithoutMe.size() < 1) {
			membersList = activity.getResources().getString(R.string.just_you);
		} else {
			// if current user is not an admin
			if (!isCurrentUserAdmin()) {
				String candidateMembersList = activity.getResources().getString(R.string.with) + " "
						+ membersWithoutMe.get(membersWithoutMe.keyAt(0)).getFirstName();
				membersList = activity.getResources().getString(R.string.with) + " " + membersWithoutMe.size()
						+ " " + activity.getResources().getString(R.string.people);
				// For example, with A, B and C left: at i=1 it tries "With A, B and 1 others". At
				// i=2 it returns "With A, B and C" if that is under 30 characters, else the last
				// string that fit.
				for (int i = 1; i < membersWithoutMe.size(); i++) {
					User member = membersWithoutMe.get(membersWithoutMe.keyAt(i));
					// if its the last user in the list use keyword "and"
					if (i == (membersWithoutMe.size() - 1)) {
						String lastCandidate = candidateMembersList + " "
								+ activity.getResources().getString(R.string.and) + " " + member.getFirstName();
						// adjust length
						if (lastCandidate.length() < MAXLENGTH) {
							membersList = lastCandidate;
						}

						return membersList;
					}
					candidateMembersList += ", " + member.getFirstName();
					String candidateWithOthers = candidateMembersList + " "
							+ activity.getResources().getString(R.string.and) + " "
							+ (membersWithoutMe.size() - 1 - i) + " "
							+ activity.getResources().getString(R.string.others);
					if (candidateWithOthers.length() > MAXLENGTH) return membersList;
					membersList = candidateWithOthers;
				}
				// Only reached when exactly one other member exists, because the loop returns on
				// its last index. The result is "With A".
				return candidateMembersList;
			} else {
				if (finalized) {
					// Both counts subtract one for the current user, so the admin is assumed to be
					// confirmed.
					membersList = (membersWithStatusCount(User.CONFIRMED) - 1) + " / " + (members.length - 1) + " "
							+ activity.getResources().getString(R.string.have_confirmed);
				} else {
					// Counts everyone who has moved past INVITED, minus the current user.
					membersList = (members.length - membersWithStatusCount(User.INVITED) - 1) + " / "
							+ (members.length - 1) + " "
							+ activity.getResources().getString(R.string.have_answered);
				}
			}
		}

		return membersList;
	}

	/*
	 * Delete a sugestion in the group => polls cycle
	 */
	public Poll deleteSuggestion(Poll.Suggestion suggestion) {
		Poll localPoll = null;

		for (int i = 0; i < polls.size(); i++) {
			int pollId = polls.keyAt(i);
			Poll p = polls.get(pollId);
			// check if the suggestion id is in the list of suggestion
			// suppress the suggestion
			if (p.suggestions.get(suggestion.id, null) != null) {
				// A date poll never loses its last suggestion. Null is returned both here and when
				// no poll holds the id, so callers cannot tell the two apart.
				if (p.category.equals("date") && p.suggestions.size() <= 1)
				// do nothing
					return null;
				else p.suggestions.delete(suggestion.id);
				localPoll = p;
				// Suggestion ids are taken as unique across polls; only the first poll that holds
				// the id is changed.
				break;
			}
		}

		return localPoll;

	}

	/*
	 * find a suggestion based on its id
	 */
	public Poll.Suggestion getSuggestionById(int sugId) {
		Poll.Suggestion localSuggestion = null;
		for (int i = 0; i < polls.size(); i++) {
			int pollId = polls.keyAt(i);
			Poll p = polls.get(pollId);
			if (p.suggestions.get(sugId, null) != null) {
				localSuggestion = p.suggestions.get(sugId);
				break;
			}
		}

		return localSuggestion;
	}

	/*
	 * find a poll based on its id
	 */
	public Poll getPollById(int pollId) {
		for (int i = 0; i < polls.size(); i++) {
			int keyAt = polls.keyAt(i);
			Poll p = polls.get(keyAt);
			if (p.id == pollId) {
				return p;
			}
		}

		return null;
	}

	/**
	 * how many members in this group have a given status
	 * 
	 * @param status
	 * @return
	 */
	public int membersWithStatusCount(int status) {
		int count = 0;

		for (int i = 0; i < members.length; i++) {
			if (members[i].status == status) {
				count++;
			}
		}

		return count;
	}

	public int notDeclinedMembersCount() {
		int count = 0;

		for (int i = 0; i < members.length; i++) {
			if (members[i].status != User.DECLINED) count++;
		}

		// The count never drops below 1, so the ratio in voteOnSuggestion never divides by zero.
		if (count == 0) count = 1;

		return count;
	}

	/*
	 * You can vote or unvote for a suggestion
	 */
	public Poll voteOnSuggestion(int suggestionId, long userId, String userName) {
		// Toggles a vote. It removes userId's vote if present, else appends one, and edits the
		// backbone JSON in place.
		try {
			JSONArray backbonePolls = backbone.getJSONArray("polls");
			int bPollId = 0;
			for (int i = 0; i < backbonePolls.length(); i++) {
				JSONObject bPoll = backbonePolls.getJSONObject(i);
				JSONArray bSugs = bPoll.getJSONArray("suggestions");
				for (int j = 0; j < bSugs.length(); j++) {
					JSONObject bSuggestion = bSugs.getJSONObject(j);
					int bSuggestionId = bSuggestion.getInt("suggestion_id");
					if (suggestionId == bSuggestionId) {
						bPollId = bPoll.getInt("poll_id");

						JSONArray bVotes = bSuggestion.getJSONArray("votes");

						JSONArray newVotes = new JSONArray();

						int newVotesIndex = 0;
						Boolean wasHere = false;
						for (int k = 0; k < bVotes.length(); k++) {
							JSONObject bVote = bVotes.getJSONObject(k);
							long bUserId = bVote.getLong("user_id");
							if (bUserId == userId) {
								wasHere = true;
							} else {
								newVotes.put(newVotesIndex, bVote);
								newVotesIndex++;
							}
						}

						if (!wasHere) { // added vote
							JSONObject vote = new JSONObject();
							vote.put("user_id", userId);
							vote.put("author", userName);
							vote.put("fb_uid", "");
							// When no vote was removed, newVotesIndex equals bVotes.length(), so
							// this appends at the end.
							newVotes.put(bVotes.length(), vote);
						}

						// my_vote is flipped whatever userId is passed, not only for myUserId.
						bSuggestion.put("my_vote", !bSuggestion.getBoolean("my_vote"));

						bSuggestion.put("votes", newVotes);
						// update ratio accordingly
						bSuggestion.put("yes_answer_ratio",
								(newVotes.length() * 100) / notDeclinedMembersCount());
					}
				}
			}

			// Rebuilt from the edited JSON, so Poll objects fetched before this call no longer
			// reflect the vote.
			polls = setPolls(backbone.getJSONArray("polls"));

			// bPollId stays 0 when the suggestion id is not found.
			return getPollById(bPollId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
}
