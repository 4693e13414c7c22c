/*
 * Listener contract for events that Pusher fans out, one call per matching registration.
 */
package com.zenridex.android_pusher;

import org.json.JSONObject;

/**
 * Called on the main thread for each event bound through PusherEventEmitter.
 */
public interface PusherCallback {
    public void onEvent(String eventName, JSONObject eventData, String channelName);
}
