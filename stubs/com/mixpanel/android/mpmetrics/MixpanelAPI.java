// Stand-in for the analytics service client, written from this app's callers: it keeps what is
// tracked instead of sending it.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MixpanelAPI {

	/** One tracked event: its name and the properties object it was tracked with. */
	public static class Event {
		public final String name;
		public final JSONObject properties;

		Event(String name, JSONObject properties) {
			this.name = name;
			this.properties = properties;
		}
	}

	private static final HashMap<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

	private final List<Event> tracked = new ArrayList<Event>();

	private MixpanelAPI() {
	}

	/** Gives the one instance for token, making it on first use. */
	public static MixpanelAPI getInstance(Context context, String token) {
		MixpanelAPI instance = instances.get(token);
		if (instance == null) {
			instance = new MixpanelAPI();
			instances.put(token, instance);
		}
		return instance;
	}

	public void track(String eventName, JSONObject properties) {
		tracked.add(new Event(eventName, properties));
	}

	/** The events tracked so far, oldest first. */
	public List<Event> getTrackedEvents() {
		return tracked;
	}
}
