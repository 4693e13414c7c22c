// Stand-in for the analytics service client, written from this app's callers: it sends nothing
// and keeps nothing.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;

public class MixpanelAPI {

	private static final HashMap<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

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

	/**
	 * The library queues the event for upload; here it is dropped.
	 */
	public void track(String eventName, JSONObject properties) {
	}
}
