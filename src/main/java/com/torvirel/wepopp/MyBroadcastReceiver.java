/*
 * Reads a push intent's JSON data extra and takes its "other" object. It records on the
 * application object which team to open and whether to open its chat, which is true only when
 * "should_go_to" is "chat".
 */
package com.torvirel.wepopp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvirel.wepopp.structure.WePopp;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "MyCustomReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			WePopp globalVariables = (WePopp) context.getApplicationContext();
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
		    json = json.getJSONObject("other");

		    int id = json.getInt("team_id");
		    globalVariables.shouldGoToTeamId = id;

		    // If this read fails, the team id set above stays, while the chat flag keeps its
		    // earlier value.
		    String chat = json.getString("should_go_to");
		    if (chat == null || chat.equals("chat") == false)
		    	globalVariables.shouldGoToTeamChat = false;
		    else
		    	globalVariables.shouldGoToTeamChat = true;

		} catch (JSONException e) {
			Log.d(TAG, "JSONException: " + e.getMessage());
		}
	}
}
