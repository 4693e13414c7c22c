/*
 * Shows one team's chat thread and lets the user add messages to it. On create it asks the server
 * to refresh the team and shows a progress dialog over a placeholder view. Each resume rebinds the
 * app's shared Pusher so a chat event triggers another refresh, then updateMessages redraws every
 * message of the current team and swaps in the chat layout. Sending appends a local message to the
 * team's array and redraws before handing the click to EventHelpers. All team data is read from
 * the WePopp application, keyed by the teamId intent extra.
 */
package com.torvirel.wepopp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenridex.android_pusher.Pusher;
import com.zenridex.android_pusher.PusherCallback;
import com.torvirel.wepopp.helpers.DisplayHelpers;
import com.torvirel.wepopp.helpers.EventHelpers;
import com.torvirel.wepopp.helpers.NetworkHelpers;
import com.torvirel.wepopp.structure.ChatMessage;
import com.torvirel.wepopp.structure.Team;
import com.torvirel.wepopp.structure.User;
import com.torvirel.wepopp.structure.WePopp;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity {

	public int currentTeamId;
	ProgressDialog progress;
	Pusher pusher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ActionBar ab = getActionBar();

		// 1. Inflate this layout
		ab.setCustomView(R.layout.navigation_window_title);
		// then add this to the ab
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		Intent intent = getIntent();
		// Without a teamId extra this is -2, and currentTeam() then looks up the teams with -2.
		currentTeamId = intent.getIntExtra("teamId", -2);

		// The refresh request starts before any layout exists, so the placeholder and progress
		// dialog cover the wait.
		refreshMessages();

		// This red placeholder is the content view only until updateMessages calls setContentView
		// with the chat frame.
		View rl = inflater.inflate(android.R.layout.activity_list_item, null);
		rl.setBackgroundColor(Color.parseColor("#EF5959"));

		progress = new ProgressDialog(this);
		progress.setTitle("Loading");
		progress.setMessage("Wait while loading...");
		setContentView(rl);
		progress.show();
	}

	@Override
	public void onPause()
	{
		WePopp app = (WePopp) this.getApplication();
		app.setIsAppRunning(false, this);

		super.onPause();
	}

	private Team currentTeam() {
		// The team is fetched from the application on every call, so later changes to the app's
		// teams are seen without caching here.
		return ((WePopp) getApplication()).getTeams().get(this.currentTeamId);
	}

	@Override
	public void onResume()
	{
		WePopp app = (WePopp) this.getApplication();
		app.setIsAppRunning(true, this);

		super.onResume();

		// The Pusher comes from the application, so it is shared with other screens and is rebound
		// on every resume.
		pusher = app.getPusher();
		this.bindPusher();

		// headerTitle belongs to the action bar custom view set in onCreate, so it exists before
		// the chat layout is shown.
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(getResources().getString(R.string.chat));

		this.updateMessages();

		progress.dismiss();
	}

	public void updateMessages() {
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		RelativeLayout chatFrame;
		// If the chat frame is already the content view it is reused; otherwise a fresh one is
		// inflated, so the first call builds it and later calls rebuild it in place.
		if (findViewById(R.id.chatFrame) != null) {
			chatFrame = (RelativeLayout) findViewById(R.id.chatFrame);
		} else {
			chatFrame = (RelativeLayout) inflater.inflate(R.layout.activity_chat, null);
		}

		LinearLayout someList = (LinearLayout) chatFrame.findViewById(R.id.chatMessageList);
		// The rows are cleared first so that each redraw shows every message once.
		someList.removeAllViews();

		for (ChatMessage chatMessage : this.currentTeam().messages) {
			View chatMessageRow;

			// The user's own messages use chat_my_item and skip the author picture and name;
			// everyone else's use chat_item with both.
			boolean authorIsCurrentUser = chatMessage.userId == this.currentTeam().myUserId;

			if (authorIsCurrentUser) {
				chatMessageRow = inflater.inflate(R.layout.chat_my_item, null);
			} else {
				chatMessageRow = inflater.inflate(R.layout.chat_item, null);
				ImageView author = (ImageView) chatMessageRow.findViewById(R.id.chatAuthorPicture);
				User member = currentTeam().getMember(chatMessage.userId);
				author.setImageBitmap(member.getBitmap(ChatActivity.this, author, getResources().getDisplayMetrics().densityDpi));

				TextView authorTextView = (TextView) chatMessageRow.findViewById(R.id.chatItemAuthor);
				authorTextView.setText(chatMessage.author);
			}

			TextView message = (TextView) chatMessageRow.findViewById(R.id.chatItemMessage);
			message.setText(chatMessage.value);

			TextView date = (TextView) chatMessageRow.findViewById(R.id.chatItemDate);
			date.setText(chatMessage.dateToShowAsString(this));

			someList.addView(chatMessageRow);
		}

		// Scroll to the newest message once the list is laid out
		final ScrollView s = (ScrollView) chatFrame.findViewById(R.id.chatScrollList);
		// Posting defers the scroll until after the layout pass that adds the new rows, so the
		// list reaches the true bottom.
		s.post(new Runnable() {
			@Override
			public void run() {
				s.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

		setContentView(chatFrame);
		// The send button carries the team id as its tag.
		findViewById(R.id.addChatMessage).setTag(this.currentTeamId);


		// Dismissing here as well covers redraws that do not come through onResume.
		progress.dismiss();

		DisplayHelpers.setGlobalFont(this);
	}

	public void clickHandle(View view) {
		if (view.getId() == R.id.addChatMessage) {
			EditText chatMessagePrompt = (EditText) findViewById(R.id.chatMessagePrompt);

			JSONObject newMessageBackbone = new JSONObject();
			try {
				// The message is built locally: "just now" text as its date, an empty author and
				// the user id as a string.
				newMessageBackbone.put("value", chatMessagePrompt.getText().toString());
				newMessageBackbone.put("date", getResources().getString(R.string.just_now));
				newMessageBackbone.put("author", "");
				newMessageBackbone.put("user_id", "" + this.currentTeam().myUserId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ChatMessage newMessage = new ChatMessage(newMessageBackbone);
			ChatMessage[] singleton = {newMessage};
			// concat returns a new array one longer, so the team's messages field is replaced, not
			// changed in place.
			this.currentTeam().messages = concat(this.currentTeam().messages, singleton);
			this.updateMessages();
		}

		// Every click, including addChatMessage, hides the soft keyboard and is then passed to
		// EventHelpers.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		EventHelpers EvH = new EventHelpers(this);
		EvH.clickHandle(view);
	}

	public void bindPusher() {
		// Unbinding all first keeps repeated resumes from stacking callbacks, but it also drops
		// any callbacks other screens bound on the shared Pusher.
		this.pusher.unbindAll();
		final ChatActivity activity = this;
		this.pusher.bind("update_ios_chat", new PusherCallback() {
			@Override
			public void onEvent(String eventName, JSONObject eventData, String channelName) {
				// The event data is ignored; any chat event just triggers a full team refresh.
				activity.refreshMessages();
			}
		});
	}

	public void refreshMessages() {
		final HashMap<String, String> params = new HashMap<String, String>();
		// The team id is sent as a string, together with a flag that marks the messages as seen.
		params.put("teamId", "" + currentTeamId);
		params.put("messages_have_been_seen", "true");

		NetworkHelpers NH = new NetworkHelpers(this, NetworkHelpers.REFRESH_TEAM);
		NH.importData(params);
	}

	/**
	 * Copies A, then B after it; for A of length 3 and B of length 1, C has length 4 and B[0]
	 * lands at index 3.
	 */
	private ChatMessage[] concat(ChatMessage[] A, ChatMessage[] B) {
		int aLen = A.length;
		int bLen = B.length;
		ChatMessage[] C = new ChatMessage[aLen + bLen];
		System.arraycopy(A, 0, C, 0, aLen);
		System.arraycopy(B, 0, C, aLen, bLen);
		return C;
	}

}
