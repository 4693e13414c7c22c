/*
 * Each instance is built with a screen and a request code. importData adds the session key, and
 * the poll id for PICK_PLACE on a poll's screen, picks the server path from the code and posts the
 * form on a pooled AsyncTask. The answer comes back on the main thread: a null body or a JSON
 * error goes to onFailure, which shows a toast and tells the screen by its type; otherwise
 * onAnswer, again by code, stores teams in WePopp, opens MainActivity or fills the screen's views.
 * Screens are told apart with instanceof, so each code's answer expects the kind of screen that
 * sends it.
 */
package com.torvirel.wepopp.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.torvirel.wepopp.ChatActivity;
import com.torvirel.wepopp.FinalizationActivity;
import com.torvirel.wepopp.MainActivity;
import com.torvirel.wepopp.R;
import com.torvirel.wepopp.activities.creation.NewPollsActivity;
import com.torvirel.wepopp.activities.creation.NewPoppFinalActivity;
import com.torvirel.wepopp.activities.login.HomeActivity;
import com.torvirel.wepopp.activities.login.LinkToFbActivity;
import com.torvirel.wepopp.add_suggestion.DatePickActivity;
import com.torvirel.wepopp.add_suggestion.NewPollActivity;
import com.torvirel.wepopp.add_suggestion.TimePickActivity;
import com.torvirel.wepopp.structure.WePopp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one kind of request, given by its code, to the app's server (R.string.server_url) with the
 * stored session key, off the main thread, then brings the answer to the calling screen.
 */
public class NetworkHelpers {

	/**
	 * Request codes; each needs a path in path() and, for its answer to have any effect, a case in
	 * onAnswer.
	 */
	public static final int CREATE_ACCOUNT = 0;
	public static final int CREATE_TEAM = 1;
	public static final int CHAT_MESSAGE = 2;
	public static final int VOTE = 3;
	public static final int ADD_SUGGESTION = 4;
	public static final int FINALIZE = 5;
	public static final int EDIT_TEAM = 8;
	public static final int STATUS = 9;
	public static final int DELETE_SUGGESTION = 13;
	public static final int USE_MERGE_CODE = 15;
	public static final int NEW_NAME = 16;
	public static final int ALL_TEAMS = 50;
	public static final int REFRESH_TEAM = 54;
	public static final int PLACE_SEARCH = 56;
	public static final int PICK_PLACE = 57;
	public static final int NEW_MERGE_CODE = 59;

	/**
	 * Kept until the answer comes; results and failures are delivered to this screen.
	 */
	private Activity activity;
	private int code;

	public NetworkHelpers(Activity activity, int code) {
		this.activity = activity;
		this.code = code;
	}

	public void importData() {
		importData(new HashMap<String, String>());
	}

	public void importData(HashMap<String, String> params) {
		// Copied so the keys added below do not change the caller's map.
		final HashMap<String, String> toSend = new HashMap<String, String>(params);
		// Put after the copy, so it replaces any api_key the caller passed.
		toSend.put("api_key", SessionHelpers.getApiKey(activity));
		// A place picked from a poll's screen becomes a suggestion of that poll.
		if (code == PICK_PLACE && activity instanceof NewPollActivity)
			toSend.put("pollId", ((NewPollActivity) activity).poll.id + "");
		// For an unknown code path() throws here, on the calling thread, before any request is
		// sent.
		final String url = activity.getString(R.string.server_url) + path();

		// The pool rather than the serial executor, so avatar downloads do not hold requests back.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... nothing) {
				// Runs on a pool thread; no view is touched here.
				return post(url, toSend);
			}

			@Override
			protected void onPostExecute(String answer) {
				// null means the post failed or the status was not 200.
				if (answer == null) {
					onFailure();
					return;
				}
				// An answer that is not the JSON this code expects also counts as a failure.
				try {
					onAnswer(answer);
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void displayNoConnectionToast(Activity activity) {
		Toast.makeText(activity, activity.getString(R.string.no_connection), Toast.LENGTH_LONG).show();
	}

	private String path() {
		switch (code) {
			case CREATE_ACCOUNT : return "api/users/create";
			case CREATE_TEAM : return "api/teams/create";
			case CHAT_MESSAGE : return "api/messages/create";
			case VOTE : return "api/votes/toggle";
			case ADD_SUGGESTION : return "api/suggestions/create";
			case FINALIZE : return "api/teams/finalize";
			case EDIT_TEAM : return "api/teams/edit";
			case STATUS : return "api/members/status";
			case DELETE_SUGGESTION : return "api/suggestions/delete";
			case USE_MERGE_CODE : return "api/merge/use";
			case NEW_NAME : return "api/users/name";
			case ALL_TEAMS : return "api/teams/all";
			case REFRESH_TEAM : return "api/teams/get";
			case PLACE_SEARCH : return "api/places/search";
			case PICK_PLACE : return "api/places/pick";
			case NEW_MERGE_CODE : return "api/merge/new";
		}
		// Reached only by a code with no case above.
		throw new IllegalArgumentException("unknown request code : " + code);
	}

	/**
	 * Posts the params form-encoded, leaving out those without a value. Returns the answer's body,
	 * or null when the server cannot be reached or refuses the request.
	 */
	private static String post(String url, HashMap<String, String> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (param.getValue() == null) continue;
				// E.g. teamId 7 and api_key k give teamId=7&api_key=k, in the HashMap's iteration
				// order.
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200, e.g. 201 or 404, returns null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder answer = new StringBuilder();
			String line;
			// readLine drops the line breaks, so the body is returned as its lines joined with
			// nothing between them.
			while ((line = reader.readLine()) != null)
				answer.append(line);
			reader.close();
			return answer.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void onAnswer(String answer) throws JSONException {
		WePopp app = (WePopp) activity.getApplication();

		switch (code) {
			// A new or merged account replaces the session and all stored teams, then restarts on
			// MainActivity with teamId -1, where onTeamsLoaded shows the first stored team.
			case CREATE_ACCOUNT :
			case USE_MERGE_CODE : {
				JSONObject account = new JSONObject(answer);
				SessionHelpers.createSession(account.getString("api_key"), activity);
				app.updateTeamsWithStringData(account.getJSONArray("teams").toString());
				openMainActivity(-1);
				break;
			}
			case CREATE_TEAM : {
				// storeTeam returns the new team's id, and MainActivity opens on that team.
				openMainActivity(storeTeam(answer));
				break;
			}
			case CHAT_MESSAGE :
			case REFRESH_TEAM : {
				storeTeam(answer);
				// The same answer serves the chat screen and the popp screen; on any other screen
				// the team is only stored.
				if (activity instanceof ChatActivity) {
					((ChatActivity) activity).updateMessages();
				} else if (activity instanceof MainActivity) {
					// The pull-to-refresh is ended before the redraw.
					completeRefresh();
					((MainActivity) activity).updateCurrentTeam(true);
				}
				break;
			}
			case VOTE :
			case EDIT_TEAM :
			case STATUS :
			case DELETE_SUGGESTION : {
				// Only the stored team is replaced; nothing is redrawn here.
				storeTeam(answer);
				break;
			}
			case ADD_SUGGESTION : {
				storeTeam(answer);
				// Back to the popp screen, which redraws from the stored teams.
				activity.finish();
				break;
			}
			case PICK_PLACE : {
				// In the creation flow there is no team yet; the answer is only the place.
				if (activity instanceof NewPollActivity) {
					storeTeam(answer);
					activity.finish();
				}
				break;
			}
			case FINALIZE : {
				storeTeam(answer);
				// These views are looked up on the calling screen, so a FINALIZE answer expects a
				// screen that has them.
				activity.findViewById(R.id.congrats_explanation).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.finalizationDoneArrow).setVisibility(View.VISIBLE);
				break;
			}
			case PLACE_SEARCH : {
				showPlaces(new JSONArray(answer));
				break;
			}
			case NEW_MERGE_CODE : {
				((TextView) activity.findViewById(R.id.code)).setText(new JSONObject(answer).getString("merge_code"));
				break;
			}
			case NEW_NAME : {
				// The answer is the whole teams array, which replaces every stored team.
				app.updateTeamsWithStringData(answer);
				break;
			}
			case ALL_TEAMS : {
				app.updateTeamsWithStringData(answer);
				// Only MainActivity is told; on other screens the teams are stored for later.
				if (activity instanceof MainActivity)
					((MainActivity) activity).onTeamsLoaded();
				break;
			}
		}
	}

	/**
	 * Replaces the stored team by the server's one and returns its id.
	 */
	private int storeTeam(String teamData) {
		WePopp app = (WePopp) activity.getApplication();
		// updateTeamFromObject needs the teams loaded.
		app.getTeams();
		return app.updateTeamFromDataString(teamData);
	}

	/**
	 * Ends the popp screen's pull-to-refresh, if one is running.
	 */
	private void completeRefresh() {
		PullToRefreshScrollView mainView = (PullToRefreshScrollView) activity.findViewById(R.id.mainView);
		// Screens without mainView get null here, and then nothing happens.
		if (mainView != null) mainView.onRefreshComplete();
	}

	private void openMainActivity(int teamId) {
		Intent intent = new Intent(activity, MainActivity.class);
		// NEW_TASK with CLEAR_TASK ends every activity in the task, so back does not return to the
		// screen that sent the request.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("teamId", teamId);
		activity.startActivity(intent);
	}

	/**
	 * Fills the screen's places list and shows one row per place, whose click goes to the screen's
	 * clickHandle with the place's reference as tag.
	 */
	private void showPlaces(JSONArray results) throws JSONException {
		List<HashMap<String, String>> places = new ArrayList<HashMap<String, String>>();
		LinearLayout placesDisplayLayout = (LinearLayout) activity.findViewById(R.id.placesDisplayLayout);
		placesDisplayLayout.removeAllViews();

		View.OnClickListener onPlaceClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity instanceof NewPollActivity)
					((NewPollActivity) activity).clickHandle(v);
				else
					((NewPollsActivity) activity).clickHandle(v);
			}
		};

		// Each result needs description, reference and _id; a missing one throws, the whole answer
		// counts as a failure, and the rows added so far stay.
		for (int i = 0; i < results.length(); i++) {
			JSONObject result = results.getJSONObject(i);
			HashMap<String, String> place = new HashMap<String, String>();
			place.put("description", result.getString("description"));
			place.put("reference", result.getString("reference"));
			place.put("_id", result.getString("_id"));
			places.add(place);

			TextView row = new TextView(activity);
			// Every row gets the same id; only the tag tells the rows apart.
			row.setId(R.id.autocompleteItemLayout);
			row.setTag(place.get("reference"));
			row.setText(place.get("description"));
			row.setPadding(20, 20, 20, 20);
			row.setOnClickListener(onPlaceClick);
			placesDisplayLayout.addView(row);
		}

		// The list replaces the screen's previous one and matches the rows just drawn, in the same
		// order.
		if (activity instanceof NewPollActivity)
			((NewPollActivity) activity).places = places;
		else
			((NewPollsActivity) activity).places = places;
	}

	/**
	 * Shows the no-connection toast and lets the screen put back what it changed for the request.
	 */
	private void onFailure() {
		displayNoConnectionToast(activity);

		// Only the first matching type is told, so a screen that subclasses another listed here
		// gets one call; MainActivity only has its refresh ended.
		if (activity instanceof HomeActivity)
			((HomeActivity) activity).onNetworkError();
		else if (activity instanceof LinkToFbActivity)
			((LinkToFbActivity) activity).onNetworkError();
		else if (activity instanceof NewPoppFinalActivity)
			((NewPoppFinalActivity) activity).onNetworkError();
		else if (activity instanceof FinalizationActivity)
			((FinalizationActivity) activity).onNetworkError();
		else if (activity instanceof NewPollActivity)
			((NewPollActivity) activity).onNetworkError();
		else if (activity instanceof NewPollsActivity)
			((NewPollsActivity) activity).onNetworkError();
		else if (activity instanceof DatePickActivity)
			((DatePickActivity) activity).onNetworkError();
		else if (activity instanceof TimePickActivity)
			((TimePickActivity) activity).onNetworkError();
		else if (activity instanceof MainActivity)
			completeRefresh();
	}
}
