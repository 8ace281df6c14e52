/*
 * Wraps one incoming socket frame as its command name and data object, with helpers that route the
 * frame by command and by the channel named in its data.
 */
package app.contacts

import org.json.JSONException
import org.json.JSONObject

data class SocketMessage(val command: String, val data: JSONObject) {
    fun isForChannel(channelId: String): Boolean {
        // A missing "channel" key yields an empty string, so a frame without one matches only an
        // empty channelId.
        return channelId == data.optString("channel", "")
    }

    fun isCommand(command: String): Boolean {
        return this.command == command
    }

    fun isChannelEvent(): Boolean {
        return command == "channel_joined" ||
                command == "channel_left" ||
                command == "channel_leave" ||
                command == "channel_message"
    }

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): SocketMessage {
            // Throws JSONException if "command" is absent or "data" is missing or not an object.
            return SocketMessage(
                command = json.getString("command"),
                data = json.getJSONObject("data"),
            )
        }
    }
}
