// Stand-in for the YouTube Data API v3 (Google's servers are not here): the calls the app makes
// through the real google-api-services-youtube client (GoogleFramework: liveBroadcasts.insert,
// liveStreams.insert, liveBroadcasts.bind), served under /youtube/v3/ of the one HostServer and
// doing the real work in memory: broadcasts and streams per channel (the channel is the bearer
// token's; tokens come from the GoogleAuthUtil stand-in), their binding, and for each stream a new
// stream name on the RTMP server it is given. Not a rebuild of the service: requests are checked
// for what these calls need, and errors come in the API's JSON error shape
// {"error":{"code":…, "message":…, "errors":[{"domain":…, "reason":…, "message":…}]}}.
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class YouTubeStandIn {
    private static final String PREFIX = "/youtube/v3/";
    private static final String ID_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_";

    /** An answer other than 200, in the API's error shape. */
    private static final class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }

        JSONObject toJson() {
            try {
                JSONObject error = new JSONObject().put("domain", "youtube.api").put("reason", reason).put("message", getMessage());
                return new JSONObject().put("error", new JSONObject().put("code", code).put("message", getMessage())
                        .put("errors", new JSONArray().put(error)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final String ingestionAddress;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> broadcasts = new LinkedHashMap<>();
    private final Map<String, JSONObject> streams = new LinkedHashMap<>();
    /** The channel of each broadcast and stream id, and each token's channel id. */
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, String> channelIds = new HashMap<>();

    /** Serves the API on host; each new stream's ingestion address is ingestionAddress (rtmp://…). */
    public YouTubeStandIn(HostServer host, String ingestionAddress) {
        this.ingestionAddress = ingestionAddress;
        host.handle(PREFIX, this::serve);
    }

    /** The broadcasts made so far, oldest first, as the API shows them with every part. */
    public synchronized List<JSONObject> broadcasts() throws JSONException {
        return copies(broadcasts);
    }

    public synchronized List<JSONObject> streams() throws JSONException {
        return copies(streams);
    }

    private static List<JSONObject> copies(Map<String, JSONObject> resources) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject resource : resources.values()) {
            list.add(new JSONObject(resource.toString()));
        }
        return list;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            reply = answer(exchange);
        } catch (ApiError e) {
            status = e.code;
            reply = e.toJson();
        }
        HostServer.respond(exchange, status, "application/json", reply.toString());
    }

    private JSONObject answer(HttpExchange exchange) throws IOException, ApiError {
        // The client sends its JSON gzipped
        String body;
        try (InputStream in = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            throw new ApiError(401, "required", "Login required");
        }
        // Any non-empty bearer token is accepted and used as the channel key, so nothing is
        // verified. The real API checks the OAuth token and answers for the account's own channel.
        String channel = authorization.substring(7);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(PREFIX.length());
        try {
            synchronized (this) {
                switch (call) {
                    case "POST liveBroadcasts":
                        return insertBroadcast(channel, new JSONObject(body), query.get("part"));
                    case "POST liveStreams":
                        return insertStream(channel, new JSONObject(body), query.get("part"));
                    case "POST liveBroadcasts/bind":
                        return bind(channel, query);
                    default:
                        throw new ApiError(404, "notFound", "Not found: " + call);
                }
            }
        } catch (JSONException e) {
            throw new ApiError(400, "parseError", "The request body is not valid JSON");
        }
    }

    private JSONObject insertBroadcast(String channel, JSONObject broadcast, String part) throws JSONException, ApiError {
        JSONObject snippet = required(broadcast, "snippet");
        String title = snippet.optString("title");
        if (title.isEmpty()) {
            throw new ApiError(400, "titleRequired", "The broadcast needs a title");
        }
        if (title.length() > 100 || title.contains("<") || title.contains(">")) {
            throw new ApiError(400, "invalidTitle", "The broadcast title is longer than 100 characters or contains < or >");
        }
        if (snippet.optString("description").length() > 5000) {
            throw new ApiError(400, "invalidDescription", "The broadcast description is longer than 5000 characters");
        }
        if (!snippet.has("scheduledStartTime")) {
            throw new ApiError(400, "scheduledStartTimeRequired", "The broadcast needs a scheduled start time");
        }
        JSONObject status = required(broadcast, "status");
        if (!Arrays.asList("public", "unlisted", "private").contains(status.optString("privacyStatus"))) {
            throw new ApiError(400, "invalidPrivacyStatus", "The privacy status must be public, unlisted or private");
        }
        String id = newId(11);
        broadcast.put("kind", "youtube#liveBroadcast").put("id", id);
        snippet.put("channelId", channelId(channel)).put("publishedAt", now());
        status.put("lifeCycleStatus", "created").put("recordingStatus", "notRecording");
        if (!broadcast.has("contentDetails")) {
            broadcast.put("contentDetails", new JSONObject());
        }
        owners.put(id, channel);
        broadcasts.put(id, broadcast);
        return view(broadcast, part);
    }

    private JSONObject insertStream(String channel, JSONObject stream, String part) throws JSONException, ApiError {
        JSONObject snippet = required(stream, "snippet");
        if (snippet.optString("title").isEmpty()) {
            throw new ApiError(400, "titleRequired", "The stream needs a title");
        }
        JSONObject cdn = required(stream, "cdn");
        // Only rtmp is accepted here. The real API also accepts other ingestion types, such as
        // dash.
        if (!"rtmp".equals(cdn.optString("ingestionType"))) {
            throw new ApiError(400, "invalidIngestionType", "Only rtmp ingestion is served");
        }
        String id = newId(22);
        String streamName = newId(4) + "-" + newId(4) + "-" + newId(4) + "-" + newId(4);
        stream.put("kind", "youtube#liveStream").put("id", id);
        snippet.put("channelId", channelId(channel)).put("publishedAt", now());
        // Every stream gets the one ingestionAddress given to the constructor and only a
        // streamName. The real API gives its own ingestion addresses and more ingestion fields.
        cdn.put("ingestionInfo", new JSONObject().put("streamName", streamName).put("ingestionAddress", ingestionAddress));
        // The stream is ready at once and stays so, since nothing here ever changes streamStatus.
        // The real API moves a stream to active once data arrives.
        stream.put("status", new JSONObject().put("streamStatus", "ready"));
        owners.put(id, channel);
        streams.put(id, stream);
        return view(stream, part);
    }

    /** Binds the stream streamId to the broadcast id, or unbinds it when no streamId is given. */
    private JSONObject bind(String channel, Map<String, String> query) throws JSONException, ApiError {
        String id = query.get("id");
        JSONObject broadcast = broadcasts.get(id);
        if (broadcast == null || !channel.equals(owners.get(id))) {
            throw new ApiError(404, "liveBroadcastNotFound", "No broadcast " + id + " on this channel");
        }
        String streamId = query.get("streamId");
        if (streamId == null) {
            broadcast.getJSONObject("contentDetails").remove("boundStreamId");
            broadcast.getJSONObject("status").put("lifeCycleStatus", "created");
        } else {
            if (!streams.containsKey(streamId) || !channel.equals(owners.get(streamId))) {
                throw new ApiError(404, "liveStreamNotFound", "No stream " + streamId + " on this channel");
            }
            broadcast.getJSONObject("contentDetails").put("boundStreamId", streamId);
            broadcast.getJSONObject("status").put("lifeCycleStatus", "ready");
        }
        return view(broadcast, query.get("part"));
    }

    /** The resource with only the parts asked for, besides its kind and id. */
    private static JSONObject view(JSONObject resource, String part) throws JSONException, ApiError {
        if (part == null || part.isEmpty()) {
            throw new ApiError(400, "required", "The part parameter is required");
        }
        // Answers carry only kind, id and the parts asked for, with no etag. The real API puts an
        // etag on every resource it returns.
        JSONObject view = new JSONObject().put("kind", resource.get("kind")).put("id", resource.get("id"));
        for (String name : part.split(",")) {
            if (resource.has(name.trim())) {
                view.put(name.trim(), resource.get(name.trim()));
            }
        }
        return view;
    }

    private static JSONObject required(JSONObject resource, String part) throws ApiError {
        JSONObject value = resource.optJSONObject(part);
        if (value == null) {
            throw new ApiError(400, "required", "The resource needs its " + part);
        }
        return value;
    }

    private String channelId(String channel) {
        return channelIds.computeIfAbsent(channel, c -> "UC" + newId(22));
    }

    private String newId(int length) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(ID_CHARACTERS.charAt(random.nextInt(i == 0 ? 52 : ID_CHARACTERS.length())));
        }
        return id.toString();
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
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
