/*
 * Classifies a message string: JSON with a "call" key is CallMark; other JSON objects and null are
 * Message.
 */
package message

import org.json.JSONObject

internal object MessageTypeParser {
    @JvmStatic
    fun parse(str: String?): MessageType {
        if (str == null) {
            return MessageType.Message
        }
        // Text that is not a JSON object makes the JSONObject constructor throw.
        return if (JSONObject(str).has("call")) {
            MessageType.CallMark
        } else MessageType.Message
    }
}
