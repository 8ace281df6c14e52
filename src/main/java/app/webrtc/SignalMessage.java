/*
 * Envelope for signalling messages, serialized as a JSON object with a "type" string and a "data"
 * object.
 */
package app.webrtc;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalMessage {
    private final String type;
    private final JSONObject data;

    public SignalMessage(String type, JSONObject data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Returns null, after printing the stack trace, when "type" or "data" is missing or has the
     * wrong kind; callers must check for it.
     */
    public static SignalMessage parse(JSONObject obj) {
        try {
            String type = obj.getString("type");
            JSONObject data = obj.getJSONObject("data");
            return new SignalMessage(type, data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final String getType() {
        return this.type;
    }

    public final JSONObject getData() {
        return this.data;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", type);
        obj.put("data", data);
        return obj;
    }

    @Override
    public String toString() {
        // A serialization failure yields the text "Error" instead of throwing.
        try {
            return toJson().toString();
        } catch (Exception e) {
            return "Error";
        }
    }
}
