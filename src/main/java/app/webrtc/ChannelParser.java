/*
 * Parses statically only. getInt and getString throw JSONException on a missing or mistyped key,
 * so no partial AudioControl is ever built.
 */
package app.webrtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the data of a create_channel reply: {url, cookie, channel, mode}.
 */
public final class ChannelParser {
    private ChannelParser() {
    }

    public static AudioControl parse(JSONObject data) throws JSONException {
        return new AudioControl(data.getInt("mode"), data.getString("url"), data.getString("cookie"),
                data.getString("channel"));
    }
}
