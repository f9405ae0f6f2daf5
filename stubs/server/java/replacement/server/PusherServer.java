package replacement.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Replacement of the hosted realtime service: speaks the Pusher protocol (version 5, as used by
 * pusher-java-client 1.8) over a plain websocket at ws://host:port/app/KEY. It handles connection,
 * subscribe, unsubscribe and ping, and broadcasts channel events that the HTTP part triggers.
 */
public class PusherServer extends WebSocketServer {
    final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();
    final AtomicLong socketIds = new AtomicLong(1000);

    public PusherServer(int port) {
        super(new InetSocketAddress(port));
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", socketIds.incrementAndGet() + "." + System.identityHashCode(connection));
        data.addProperty("activity_timeout", 120);
        send(connection, "pusher:connection_established", null, data.toString());
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        JsonObject frame = new JsonParser().parse(message).getAsJsonObject();
        String event = frame.get("event").getAsString();
        // Clients send data as an object; a JSON string holding the object is read as well.
        JsonElement data = frame.get("data");
        if (data != null && data.isJsonPrimitive()) {
            data = new JsonParser().parse(data.getAsString());
        }
        if ("pusher:subscribe".equals(event)) {
            String channel = data.getAsJsonObject().get("channel").getAsString();
            Set<WebSocket> members = channels.get(channel);
            if (members == null) {
                members = ConcurrentHashMap.newKeySet();
                channels.put(channel, members);
            }
            members.add(connection);
            send(connection, "pusher_internal:subscription_succeeded", channel, "{}");
        } else if ("pusher:unsubscribe".equals(event)) {
            Set<WebSocket> members = channels.get(data.getAsJsonObject().get("channel").getAsString());
            if (members != null) {
                members.remove(connection);
            }
        } else if ("pusher:ping".equals(event)) {
            send(connection, "pusher:pong", null, "{}");
        }
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        for (Set<WebSocket> members : channels.values()) {
            members.remove(connection);
        }
    }

    @Override
    public void onError(WebSocket connection, Exception exception) {
        System.err.println("PusherServer: " + exception);
    }

    /**
     * Stops the server and releases its port at once: the library's selector thread can end
     * without closing its server channel, which would keep the port bound until the JVM exits.
     */
    public void shutdown() throws InterruptedException {
        stop(1000);
        for (String name : new String[]{"server", "selector"}) {
            try {
                Field field = WebSocketServer.class.getDeclaredField(name);
                field.setAccessible(true);
                Closeable closeable = (Closeable) field.get(this);
                if (closeable != null) {
                    closeable.close();
                }
            } catch (ReflectiveOperationException | IOException e) {
                System.err.println("PusherServer: " + e);
            }
        }
    }

    /**
     * Sends the event to every connection subscribed to the channel; data is a JSON document that
     * goes out as a string, the way the hosted service delivers it.
     */
    public void broadcast(String channel, String event, String data) {
        Set<WebSocket> members = channels.get(channel);
        if (members == null) {
            return;
        }
        for (WebSocket connection : new HashSet<>(members)) {
            if (connection.isOpen()) {
                send(connection, event, channel, data);
            }
        }
    }

    void send(WebSocket connection, String event, String channel, String data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        if (channel != null) {
            frame.addProperty("channel", channel);
        }
        frame.addProperty("data", data);
        connection.send(frame.toString());
    }
}
