// Stand-in for the app's socket server (the websocket that ConnectApi's connect reply points at;
// app.contacts.SocketConnection and RemoteClient speak to it). Not a rebuild of the real server:
// a secure websocket on a free loopback port over the served Java-WebSocket library, with the
// host's certificate. A connection authorizes with a cookie from WebApiStandIn's connect reply;
// then it joins and leaves the channels its account belongs to, and a channel_message is relayed
// to the other connections in the channel. It sends the events contact_list_changed,
// contact_status (presence of linked contacts), channel_joined, channel_left, channel_message and
// video_call_invitation, and answers each binary frame (the app's ping) with an empty one.
package host;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

final class SocketStandIn extends WebSocketServer {
    static final int ERROR_INVALID_COMMAND = -2;
    static final int ERROR_INVALID_COOKIE = -11;
    static final int ERROR_AUTH_TIMEOUT = -13;
    static final int ERROR_NO_SUCH_CHANNEL = -14;

    /** What one connection is: its account once authorized, and the channels it joined. */
    private static final class Session {
        volatile Integer userId;
        final Set<String> channels = ConcurrentHashMap.newKeySet();
    }

    private final WebApiStandIn api;
    private final String host;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> cookies = new ConcurrentHashMap<>();
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    SocketStandIn(WebApiStandIn api, HostServer hostServer) throws InterruptedException {
        super(new InetSocketAddress(hostServer.host(), 0));
        this.api = api;
        this.host = hostServer.host();
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(hostServer.sslContext()));
        setReuseAddr(true);
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("socket server did not start");
        }
    }

    /** The connect reply: a new one-time cookie for user and the socket's URL. */
    JSONObject connectReply(WebApiStandIn.Account user) throws JSONException {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder cookie = new StringBuilder();
        for (byte b : bytes) {
            cookie.append(String.format("%02x", b));
        }
        cookies.put(cookie.toString(), user.id);
        return WebApiStandIn.success(new JSONObject()
                .put("cookie", cookie.toString())
                .put("url", "wss://" + host + ":" + getPort() + "/"));
    }

    /** Sends an event to every authorized connection of userId; false when it has none. */
    boolean sendEvent(int userId, String command, JSONObject data) {
        boolean sent = false;
        for (Map.Entry<WebSocket, Session> entry : sessions.entrySet()) {
            Integer owner = entry.getValue().userId;
            if (owner != null && owner == userId && entry.getKey().isOpen()) {
                entry.getKey().send(event(command, data));
                sent = true;
            }
        }
        return sent;
    }

    /** A signed-out account loses its cookies and its connections. */
    void signOut(WebApiStandIn.Account user) {
        cookies.values().removeIf(id -> id == user.id);
        for (Map.Entry<WebSocket, Session> entry : sessions.entrySet()) {
            Integer owner = entry.getValue().userId;
            if (owner != null && owner == user.id) {
                entry.getKey().close();
            }
        }
    }

    private static String event(String command, JSONObject data) {
        try {
            return new JSONObject().put("command", command).put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String reply(String command, JSONObject data, int errorCode) throws JSONException {
        JSONObject result = new JSONObject()
                .put("status", errorCode == 0 ? "success" : "error")
                .put("data", data == null ? new JSONObject() : data)
                .put("error", errorCode == 0 ? JSONObject.NULL : new JSONObject().put("code", errorCode));
        return new JSONObject().put("command", command).put("result", result).toString();
    }

    private boolean isOnline(int userId) {
        for (Session session : sessions.values()) {
            Integer owner = session.userId;
            if (owner != null && owner == userId) {
                return true;
            }
        }
        return false;
    }

    private void presence(int userId, String status) throws JSONException {
        JSONObject data = new JSONObject().put("user_id", Integer.toString(userId)).put("status", status);
        for (int contact : api.linkedContacts(userId)) {
            sendEvent(contact, "contact_status", data);
        }
    }

    private int members(WebSocket self, String channel) {
        int count = 0;
        for (Map.Entry<WebSocket, Session> entry : sessions.entrySet()) {
            if (entry.getKey() != self && entry.getValue().channels.contains(channel)) {
                count++;
            }
        }
        return count;
    }

    /** The channel's other joined connections. */
    private void toChannel(WebSocket from, String channel, String command, JSONObject data) {
        for (Map.Entry<WebSocket, Session> entry : sessions.entrySet()) {
            if (entry.getKey() != from && entry.getValue().channels.contains(channel) && entry.getKey().isOpen()) {
                entry.getKey().send(event(command, data));
            }
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        sessions.put(conn, new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        ended(conn);
    }

    /**
     * A connection is gone once its close handshake starts: over TLS the library's onClose can
     * come late or not at all after the close frames, and presence must not wait for it.
     */
    @Override
    public void onClosing(WebSocket conn, int code, String reason, boolean remote) {
        ended(conn);
    }

    private void ended(WebSocket conn) {
        Session session = sessions.remove(conn);
        if (session == null || session.userId == null) {
            return;
        }
        try {
            for (String channel : session.channels) {
                toChannel(conn, channel, "channel_left", new JSONObject()
                        .put("channel", channel).put("user_id", Integer.toString(session.userId)).put("reason", "disconnected"));
            }
            if (!isOnline(session.userId)) {
                presence(session.userId, "offline");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Session session = sessions.get(conn);
        if (session == null) {
            return;
        }
        String command = "";
        try {
            JSONObject message = new JSONObject(text);
            command = message.optString("command", "");
            JSONObject data = message.optJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            if (command.equals("authorization")) {
                Integer userId = cookies.remove(data.optString("cookie", ""));
                if (userId == null) {
                    conn.send(reply(command, null, ERROR_INVALID_COOKIE));
                    return;
                }
                boolean wasOnline = isOnline(userId);
                session.userId = userId;
                conn.send(reply(command, null, 0));
                for (int contact : api.linkedContacts(userId)) {
                    if (isOnline(contact)) {
                        conn.send(event("contact_status", new JSONObject().put("user_id", Integer.toString(contact)).put("status", "online")));
                    }
                }
                if (!wasOnline) {
                    presence(userId, "online");
                }
                return;
            }
            Integer userId = session.userId;
            if (userId == null) {
                conn.send(reply(command, null, ERROR_AUTH_TIMEOUT));
                return;
            }
            String channel = data.optString("channel", "");
            JSONObject about = new JSONObject().put("channel", channel).put("user_id", Integer.toString(userId));
            switch (command) {
                case "channel_join":
                    if (!api.isChannelMember(channel, userId)) {
                        conn.send(reply(command, about, ERROR_NO_SUCH_CHANNEL));
                        return;
                    }
                    session.channels.add(channel);
                    // "members": how many other connections are in the channel already.
                    conn.send(reply(command, new JSONObject(about.toString()).put("members", members(conn, channel)), 0));
                    toChannel(conn, channel, "channel_joined", about);
                    break;
                case "channel_leave":
                    if (!session.channels.remove(channel)) {
                        conn.send(reply(command, about, ERROR_NO_SUCH_CHANNEL));
                        return;
                    }
                    conn.send(reply(command, about, 0));
                    toChannel(conn, channel, "channel_left", about.put("reason", "left"));
                    break;
                case "channel_message":
                    if (!session.channels.contains(channel)) {
                        conn.send(reply(command, about, ERROR_NO_SUCH_CHANNEL));
                        return;
                    }
                    conn.send(reply(command, about, 0));
                    // "type" tells a relayed message from a chat message (type "chat"), which the
                    // web API sends on its own.
                    toChannel(conn, channel, "channel_message", new JSONObject()
                            .put("type", "message")
                            .put("channel", channel)
                            .put("from", new JSONObject().put("user_id", Integer.toString(userId)))
                            .put("message", data.optString("message", "")));
                    break;
                default:
                    conn.send(reply(command, null, ERROR_INVALID_COMMAND));
            }
        } catch (JSONException e) {
            try {
                conn.send(reply(command, null, ERROR_INVALID_COMMAND));
            } catch (JSONException ignored) {
                conn.close();
            }
        }
    }

    /** The app's keep-alive ping is an empty binary frame: any binary reply is its pong. */
    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        conn.send(new byte[0]);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            started.countDown();
        }
    }
}
