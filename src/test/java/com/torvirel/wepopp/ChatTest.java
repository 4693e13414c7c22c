/*
 * Checks that the chat shows messages from three sources: one stored on the server before the
 * screen opens, one sent from the screen, and one that another member posts afterwards and that
 * arrives by push. The other member is a second server account that joins through the popp's
 * invitation link.
 */
package com.torvirel.wepopp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenridex.android_pusher.Pusher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ChatTest extends AppTestBase {

	@Test
	public void chatShowsSentMessagesAndOnesPushedFromAnotherMember() throws Exception {
		String key = signedInAs("Alice");
		// The whole reply is kept because join needs its team_url.
		JSONObject team = new JSONObject(post("api/teams/create", "api_key", key, "name", "Picnic", "team_nature", "food",
				"dates", "[\"2027-01-10\"]", "team_is_validated", "0", "places", "[]"));
		String id = team.getString("team_id");
		String bobKey = account("Bob");
		join(bobKey, team);
		post("api/messages/create", "api_key", bobKey, "teamId", id, "value", "Who brings the bread?");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> "Picnic".contentEquals(((TextView) main.findViewById(R.id.currentTeamName)).getText()));
		// The chat listens on the channel the popp screen subscribed to, once its client is connected.
		Pusher pusher = pusherOf(main);
		waitUntil(pusher::isConnected);
		main.findViewById(R.id.headerChatImage).performClick();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// This message was stored before the push client connected, so it can only arrive through
		// the screen's initial load.
		waitUntil(() -> texts(chat).contains("Who brings the bread?"));

		((EditText) chat.findViewById(R.id.chatMessagePrompt)).setText("I do");
		chat.findViewById(R.id.addChatMessage).performClick();
		// Asserted without waiting, because the sent message is listed locally before the server
		// has it.
		assertTrue(texts(chat).contains("I do"));
		waitUntil(() -> messagesOnServer(key, id).contains("I do"));

		post("api/messages/create", "api_key", bobKey, "teamId", id, "value", "hi");
		// List.contains compares whole rows, so only a row that reads exactly hi passes.
		waitUntil(() -> texts(chat).contains("hi"));
	}

	private static Pusher pusherOf(MainActivity main) throws Exception {
		// The private field is read by reflection so the test can wait on the same client the
		// screen uses.
		Field field = MainActivity.class.getDeclaredField("pusher");
		field.setAccessible(true);
		return (Pusher) field.get(main);
	}

	/** The messages of the chat's rows. */
	private static List<String> texts(ChatActivity chat) {
		List<String> texts = new ArrayList<>();
		ViewGroup list = chat.findViewById(R.id.chatMessageList);
		// A missing list yields no texts, so waitUntil keeps polling instead of throwing.
		for (int i = 0; list != null && i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(R.id.chatItemMessage)).getText().toString());
		return texts;
	}

	private static List<String> messagesOnServer(String key, String teamId) {
		try {
			JSONArray messages = new JSONObject(post("api/teams/get", "api_key", key, "teamId", teamId)).getJSONArray("messages");
			List<String> values = new ArrayList<>();
			for (int i = 0; i < messages.length(); i++)
				values.add(messages.getJSONObject(i).getString("value"));
			return values;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
