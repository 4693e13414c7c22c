/*
 * Reads and writes the teams cache in a private SharedPreferences file as one JSON array string
 * under KEY_TEAMS. Each element is a team's raw object, which Team is built from on reading and
 * which backbone gives back on writing. Reading rebuilds a SparseArray keyed by team id; every
 * write replaces the whole array.
 */
package com.torvirel.wepopp.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.torvirel.wepopp.structure.Team;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's teams on the device, as the JSON array of the teams' raw data, so a restart
 * shows the last teams received.
 */
public class CacheHelpers {

	public static final String PREF_NAME = "WePoppTeamsCache";

	public static final String KEY_TEAMS = "teams";

	/**
	 * The stored teams keyed by team id; empty when none are stored.
	 */
	public static SparseArray<Team> readTeamsCache(Context context) {
		SparseArray<Team> teams = new SparseArray<Team>();
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, SessionHelpers.PRIVATE_MODE);
		try {
			// A missing key reads as an empty array and gives an empty result; if an entry fails
			// to parse, the teams read before it are kept and the rest are dropped.
			JSONArray teamsData = new JSONArray(pref.getString(KEY_TEAMS, "[]"));
			for (int i = 0; i < teamsData.length(); i++) {
				Team team = new Team(teamsData.getJSONObject(i));
				// Two entries with the same teamId keep the later one.
				teams.put(team.teamId, team);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return teams;
	}

	public static void writeTeamsCacheFromSparseArray(SparseArray<Team> teams, Context context) {
		JSONArray teamsData = new JSONArray();
		for (int i = 0; i < teams.size(); i++) {
			teamsData.put(teams.valueAt(i).backbone);
		}
		writeTeamsCacheFromString(teamsData.toString(), context);
	}

	/**
	 * Stores a JSON array of teams, as the server sends it.
	 */
	public static void writeTeamsCacheFromString(String teamsData, Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, SessionHelpers.PRIVATE_MODE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_TEAMS, teamsData);
		// commit writes synchronously, so a read right after sees the new array.
		editor.commit();
	}

	/**
	 * Builds a team from its JSON object; null when the text is not one.
	 */
	public static Team getTeamFromStringData(String teamData) {
		try {
			return new Team(new JSONObject(teamData));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
