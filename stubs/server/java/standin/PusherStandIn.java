/*
 * Stands in for the Pusher websocket service as pusher-java-client 1.8.2 uses it: a TLS websocket
 * server (wss://ws-local.pusher.com:443/app/<key>, the host mapped to 127.0.0.1 by data/hosts) with
 * connection_established, ping/pong, subscribe/unsubscribe (private channels checked against the
 * signature the backend's /api/broadcasting/auth hands out) and the events the backend publishes.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.SSLSocketChannel2;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.DefaultSSLWebSocketServerFactory;
import com.pusher.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Every frame is a JSON object {event, channel?, data}; as the protocol has it, data is itself a JSON
 * text (a string) in what the server sends.
 */
final class PusherStandIn extends WebSocketServer {

    private final String appKey;
    private final String secret;
    private final SecureRandom random = new SecureRandom();
    private final Map<WebSocket, String> socketIds = new ConcurrentHashMap<>();
    private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();

    PusherStandIn(InetSocketAddress address, SSLContext tls, String appKey, String secret) {
        super(address);
        this.appKey = appKey;
        this.secret = secret;
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls) {
            /**
             * As the library's own, but with an executor per connection (closing a connection shuts
             * its executor down, which would stop every later handshake), TLS 1.2 (what this TLS
             * channel was written for), and a client that leaves during the handshake dropped alone
             * (thrown from here, the server would close its listening socket).
             */
            @Override
            public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException {
                SSLEngine engine = sslcontext.createSSLEngine();
                engine.setUseClientMode(false);
                engine.setEnabledProtocols(new String[]{"TLSv1.2"});
                try {
                    return new SSLSocketChannel2(channel, engine, Executors.newSingleThreadExecutor(StandIns.daemons("pusher-tls")), key);
                } catch (IOException e) {
                    channel.close();
                    return channel;
                }
            }
        });
    }

    /** The auth signature for a private channel: "<key>:<hex HMAC-SHA256(secret, socketId:channel)>". */
    String sign(String socketId, String channel) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((socketId + ":" + channel).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for(byte b : digest){
                hex.append(String.format("%02x", b));
            }
            return appKey + ":" + hex;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends an event to every connection subscribed to the channel; with no subscriber it does nothing.
     * Returns how many connections got it.
     */
    int publish(String channel, String event, JsonElement data) {
        String frame = frame(event, channel, data.toString());
        int sent = 0;
        for(Map.Entry<WebSocket, Set<String>> entry : subscriptions.entrySet()){
            if(entry.getValue().contains(channel) && entry.getKey().isOpen()){
                try {
                    entry.getKey().send(frame);
                    sent++;
                } catch (RuntimeException e) {
                    // Closed since isOpen(): that client simply misses the event, as with Pusher.
                }
            }
        }
        return sent;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        String key = path.startsWith("/app/") ? path.substring(5).split("\\?")[0] : "";
        if(!key.equals(appKey)){
            conn.send(error("App key " + key + " not in this cluster", 4001));
            conn.close(4001, "unknown app key");
            return;
        }
        String socketId = (random.nextInt(900000) + 100000) + "." + (random.nextInt(9000000) + 1000000);
        socketIds.put(conn, socketId);
        subscriptions.put(conn, ConcurrentHashMap.newKeySet());
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", socketId);
        data.addProperty("activity_timeout", 120);
        conn.send(frame("pusher:connection_established", null, data.toString()));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        socketIds.remove(conn);
        subscriptions.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject frame = JsonParser.parseString(message).getAsJsonObject();
        String event = frame.has("event") ? frame.get("event").getAsString() : "";
        JsonElement dataElement = frame.get("data");
        // Clients send data as an object; accept a JSON text as well.
        JsonObject data = dataElement == null || dataElement.isJsonNull() ? new JsonObject()
                : dataElement.isJsonPrimitive() ? JsonParser.parseString(dataElement.getAsString()).getAsJsonObject()
                : dataElement.getAsJsonObject();
        switch (event) {
            case "pusher:ping":
                conn.send(frame("pusher:pong", null, "{}"));
                break;
            case "pusher:subscribe":
                subscribe(conn, data);
                break;
            case "pusher:unsubscribe":
                if(data.has("channel") && subscriptions.containsKey(conn)){
                    subscriptions.get(conn).remove(data.get("channel").getAsString());
                }
                break;
            default:
                // Client events would need a "client-" prefix and an enabled app setting; neither is used.
                conn.send(error("Unsupported event " + event, 4301));
        }
    }

    private void subscribe(WebSocket conn, JsonObject data) {
        String channel = data.has("channel") ? data.get("channel").getAsString() : "";
        String socketId = socketIds.get(conn);
        if(channel.isEmpty() || socketId == null){
            conn.send(error("Subscription needs a channel", 4009));
            return;
        }
        if(channel.startsWith("private-")){
            String auth = data.has("auth") ? data.get("auth").getAsString() : "";
            if(!auth.equals(sign(socketId, channel))){
                conn.send(error("Invalid signature: Expected HMAC SHA256 hex digest of " + socketId + ":" + channel, 4009));
                return;
            }
        }
        subscriptions.get(conn).add(channel);
        conn.send(frame("pusher_internal:subscription_succeeded", channel, "{}"));
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        // A client that goes away mid-handshake (or the start-up port probe) lands here; nothing to keep.
    }

    private static String frame(String event, String channel, String data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        if(channel!=null){
            frame.addProperty("channel", channel);
        }
        frame.addProperty("data", data);
        return frame.toString();
    }

    private static String error(String message, int code) {
        JsonObject data = new JsonObject();
        data.addProperty("message", message);
        data.addProperty("code", code);
        return frame("pusher:error", null, data.toString());
    }
}
