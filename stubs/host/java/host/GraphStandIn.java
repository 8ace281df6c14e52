// Stand-in for the Facebook Graph API (Facebook's servers are not here): the calls the app makes
// through the Facebook SDK stand-in's GraphRequest (FacebookLiveManager: GET /me/groups,
// GET /me/accounts, POST /{target}/live_videos), served under /graph/ of the one HostServer and
// doing the real work in memory for the one user it is given: its groups, its pages with a page
// access token each, and live videos made on the user's timeline ("me"), a group or a page, each
// with a secure_stream_url on the RTMP server it is given whose stream key starts with the video's
// id. Not a rebuild of the service: logins are the SDK stand-in's, so any other access token is
// taken as the user's; a page is posted to with its page token. Errors come in the Graph's shape
// {"error":{"message":…, "type":…, "code":…}}.
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphStandIn {
    private static final String PREFIX = "/graph/";

    /** An answer other than 200, in the Graph's error shape. */
    private static final class GraphError extends Exception {
        final int code;
        final String type;

        GraphError(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }
    }

    private final String rtmpUrl;
    private final JSONObject user;
    private final JSONArray groups;
    private final JSONArray pages = new JSONArray();
    private final Map<String, JSONObject> pageTokens = new HashMap<>();
    private final List<JSONObject> liveVideos = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * Serves the Graph on host for user ({"id", "name", "groups": [{"id", "name"}…], "pages":
     * [{"id", "name"}…]}); live videos stream to rtmpUrl (rtmp://…/application).
     */
    public GraphStandIn(HostServer host, String rtmpUrl, JSONObject user) throws JSONException {
        this.rtmpUrl = rtmpUrl;
        this.user = user;
        groups = user.optJSONArray("groups") == null ? new JSONArray() : user.getJSONArray("groups");
        JSONArray given = user.optJSONArray("pages") == null ? new JSONArray() : user.getJSONArray("pages");
        for (int i = 0; i < given.length(); i++) {
            JSONObject page = new JSONObject(given.getJSONObject(i).toString()).put("access_token", newDigits(40));
            pages.put(page);
            pageTokens.put(page.getString("access_token"), page);
        }
        host.handle(PREFIX, this::serve);
    }

    /** The live videos made so far, oldest first: id, target, title, description, privacy, secure_stream_url. */
    public synchronized List<JSONObject> liveVideos() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject video : liveVideos) {
            list.add(new JSONObject(video.toString()));
        }
        return list;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 400;
        JSONObject reply;
        try {
            try {
                reply = answer(exchange);
                status = 200;
            } catch (JSONException e) {
                throw new GraphError(100, "OAuthException", "Invalid parameter: " + e.getMessage());
            }
        } catch (GraphError e) {
            reply = new JSONObject();
            try {
                reply.put("error", new JSONObject().put("message", e.getMessage()).put("type", e.type).put("code", e.code));
            } catch (JSONException never) {
                throw new IOException(never);
            }
        }
        HostServer.respond(exchange, status, "application/json", reply.toString());
    }

    private JSONObject answer(HttpExchange exchange) throws IOException, JSONException, GraphError {
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> fields = form(post ? HostServer.readBody(exchange) : exchange.getRequestURI().getRawQuery());
        String token = fields.get("access_token");
        if (token == null || token.isEmpty()) {
            throw new GraphError(104, "OAuthException", "An access token is required to request this resource");
        }
        // Only a two-part path such as me/groups or {target}/live_videos is served. The Graph also
        // accepts a path that begins with an API version before the node. Here such a path splits
        // into three parts, leaves the call empty and ends in the unsupported-request error.
        String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        String call = (post ? "POST " : "GET ") + (path.length == 2 ? path[1] : "");
        synchronized (this) {
            if (call.equals("GET groups") && isUser(path[0])) {
                // Both lists answer with the data array alone. The Graph's edge lists also carry a
                // paging object with cursors, which this stub never sends.
                return new JSONObject().put("data", groups);
            }
            if (call.equals("GET accounts") && isUser(path[0])) {
                return new JSONObject().put("data", pages);
            }
            if (call.equals("POST live_videos")) {
                return createLiveVideo(path[0], token, fields);
            }
        }
        throw new GraphError(100, "GraphMethodException", "Unsupported request: " + call + " on " + path[0]);
    }

    private JSONObject createLiveVideo(String target, String token, Map<String, String> fields) throws JSONException, GraphError {
        JSONObject page = find(pages, target);
        if (page != null && pageTokens.get(token) != page) {
            throw new GraphError(200, "OAuthException", "(#200) Going live on page " + target + " needs its page access token");
        }
        if (page == null && !isUser(target) && find(groups, target) == null) {
            throw new GraphError(100, "GraphMethodException", "Unsupported post request: object " + target
                    + " does not exist or does not take live videos");
        }
        String privacy = fields.containsKey("privacy") ? new JSONObject(fields.get("privacy")).optString("value") : "SELF";
        if (!Arrays.asList("EVERYONE", "ALL_FRIENDS", "FRIENDS_OF_FRIENDS", "SELF").contains(privacy)) {
            throw new GraphError(100, "OAuthException", "Invalid privacy value: " + privacy);
        }
        String id = newDigits(15);
        String streamUrl = rtmpUrl + "/" + id + "?a=" + newDigits(20);
        liveVideos.add(new JSONObject().put("id", id).put("target", isUser(target) ? user.getString("id") : target)
                .put("title", fields.getOrDefault("title", "")).put("description", fields.getOrDefault("description", ""))
                .put("privacy", privacy).put("status", "UNPUBLISHED").put("secure_stream_url", streamUrl));
        return new JSONObject().put("id", id).put("stream_url", streamUrl).put("secure_stream_url", streamUrl);
    }

    private boolean isUser(String node) throws JSONException {
        return "me".equals(node) || user.getString("id").equals(node);
    }

    private static JSONObject find(JSONArray targets, String id) throws JSONException {
        for (int i = 0; i < targets.length(); i++) {
            if (targets.getJSONObject(i).getString("id").equals(id)) {
                return targets.getJSONObject(i);
            }
        }
        return null;
    }

    private String newDigits(int length) {
        StringBuilder digits = new StringBuilder().append(1 + random.nextInt(9));
        while (digits.length() < length) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
