/*
 * Wraps a com.pusher.client connection and fans its channel events out to callbacks registered on
 * this object. subscribe attaches one catch-all listener per channel, and each event it receives
 * is posted to the main looper. There dispatch parses the payload as JSON and calls the matching
 * callbacks. The two callback registries are plain, unsynchronized collections that dispatch reads
 * on the main thread. host and port must be set before construction, because the constructor reads
 * them once into the client options.
 */
package com.zenridex.android_pusher;

import android.os.Handler;
import android.os.Looper;

import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionState;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push client over com.pusher.client. Callbacks are bound on this object, by event name or for
 * all events, and receive the events of every subscribed channel on the main thread.
 */
public class Pusher implements PusherEventEmitter {

    /**
     * Push service address, set by the app from its settings (R.string.push_host,
     * R.integer.push_port) before the first Pusher is built.
     */
    public static String host;
    public static int port;

    private final com.pusher.client.Pusher client;
    /**
     * Holds callbacks per event name in bind order; a callback bound twice appears twice and is
     * then called once per entry.
     */
    private final HashMap<String, ArrayList<PusherCallback>> callbacks = new HashMap<String, ArrayList<PusherCallback>>();
    /**
     * These run for every event, before any callback bound to the event's name.
     */
    private final ArrayList<PusherCallback> globalCallbacks = new ArrayList<PusherCallback>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The secret is only needed to sign private channels, which this app does not use.
     */
    public Pusher(String key, String secret) {
        PusherOptions options = new PusherOptions().setHost(host).setWsPort(port).setUseTLS(false);
        client = new com.pusher.client.Pusher(key, options);
    }

    public void connect() {
        client.connect();
    }

    public boolean isConnected() {
        // Any state other than CONNECTED, including CONNECTING and RECONNECTING, reads as not
        // connected.
        return client.getConnection().getState() == ConnectionState.CONNECTED;
    }

    /**
     * Subscribing again to a channel already subscribed does nothing.
     */
    public void subscribe(String channelName) {
        // getChannel finds a channel that is already subscribed, so a repeat call skips binding a
        // second listener, which would otherwise deliver each event twice.
        if (client.getChannel(channelName) != null) return;
        client.subscribe(channelName).bindGlobal(new SubscriptionEventListener() {
            @Override
            public void onEvent(final PusherEvent event) {
                // The client calls this listener on its own thread; posting moves dispatch onto
                // the main thread, where the callbacks are promised to run.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(event);
                    }
                });
            }
        });
    }

    public void unsubscribe(String channelName) {
        client.unsubscribe(channelName);
    }

    @Override
    public void bind(String eventName, PusherCallback callback) {
        if (!callbacks.containsKey(eventName))
            callbacks.put(eventName, new ArrayList<PusherCallback>());
        callbacks.get(eventName).add(callback);
    }

    @Override
    public void unbind(PusherCallback callback) {
        // ArrayList.remove drops only the first matching entry in each list, so a callback bound
        // twice to one event stays bound once.
        for (ArrayList<PusherCallback> eventCallbacks : callbacks.values())
            eventCallbacks.remove(callback);
        globalCallbacks.remove(callback);
    }

    @Override
    public void unbindAll() {
        callbacks.clear();
        globalCallbacks.clear();
    }

    @Override
    public void bindAll(PusherCallback callback) {
        globalCallbacks.add(callback);
    }

    private void dispatch(PusherEvent event) {
        JSONObject data;
        try {
            // An event whose data is not a JSON object reaches no callback at all.
            data = new JSONObject(event.getData());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Global callbacks come first; a callback bound both globally and to this name runs twice
        // for the same event.
        ArrayList<PusherCallback> toCall = new ArrayList<PusherCallback>(globalCallbacks);
        if (callbacks.containsKey(event.getEventName()))
            toCall.addAll(callbacks.get(event.getEventName()));
        // Copied first, since a callback may bind or unbind.
        for (PusherCallback callback : toCall)
            callback.onEvent(event.getEventName(), data, event.getChannelName());
    }
}
