/*
 * Stand-in for the hosted push service the app's Pusher client connects to, written from this
 * app's callers: a WebSocket server speaking the part of the protocol pusher-java-client 2.4.4
 * uses (connection_established, subscribe / unsubscribe, ping / pong) and delivering the events
 * the app's server (AppServer) triggers on a channel to every connection subscribed to it.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class PushServer extends WebSocketServer {

    private final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();
    private final AtomicLong socketIds = new AtomicLong();

    public PushServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    /** Sends an event with its JSON data to every connection subscribed to the channel. */
    public void trigger(String channel, String event, JsonObject data) {
        for (WebSocket conn : channels.getOrDefault(channel, Set.of())) {
            send(conn, event, channel, data.toString());
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", socketIds.incrementAndGet() + "." + System.identityHashCode(conn));
        data.addProperty("activity_timeout", 120);
        send(conn, "pusher:connection_established", null, data.toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        String event = msg.get("event").getAsString();
        if (event.equals("pusher:ping")) {
            send(conn, "pusher:pong", null, "{}");
        } else if (event.equals("pusher:subscribe")) {
            String channel = msg.getAsJsonObject("data").get("channel").getAsString();
            // Any channel is joined without checking an auth signature, unlike the hosted Pusher
            // service, which rejects a subscription to a private- or presence- channel that lacks
            // a valid auth.
            channels.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(conn);
            send(conn, "pusher_internal:subscription_succeeded", channel, "{}");
        } else if (event.equals("pusher:unsubscribe")) {
            channels.getOrDefault(msg.getAsJsonObject("data").get("channel").getAsString(), Set.of()).remove(conn);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (Set<WebSocket> subscribers : channels.values()) subscribers.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }

    private static void send(WebSocket conn, String event, String channel, String data) {
        JsonObject msg = new JsonObject();
        msg.addProperty("event", event);
        if (channel != null) msg.addProperty("channel", channel);
        msg.addProperty("data", data);
        conn.send(msg.toString());
    }
}
