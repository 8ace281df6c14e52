/*
 * Builds the JSON text frames sent over the socket. Each function fills fresh JSONObjects and
 * returns the serialized string, so no state is shared between calls. There are two envelope
 * shapes. Server commands carry a "command" name plus a "data" object, while peer signaling
 * messages carry a "type" plus "data". The channel commands put the channel id under the same
 * "channel" data key that SocketMessage.isForChannel reads back.
 */
@file:JvmName("SocketCommands")

package app.contacts

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun authorizationCommand(cookie: String, lastNotificationId: Int): String {
    val commandStr = JSONObject()
    commandStr.put("command", "authorization")

    val data = JSONObject()
    data.put("cookie", cookie)
    // The id is put as its decimal string, so the JSON holds "42" rather than the number 42.
    data.put("last_notification", lastNotificationId.toString())

    commandStr.put("data", data)

    return commandStr.toString()
}

@Throws(JSONException::class)
fun iceCandidateMessage(mLineIndex: Int, mid: String, sdp: String): String {
    val message = JSONObject()

    val data = JSONObject()
    // Unlike the notification id above, mLineIndex stays a JSON number.
    data.put("mLineIndex", mLineIndex)
    data.put("mid", mid)
    data.put("sdp", sdp)

    message.put("data", data)
    message.put("type", "ICECandidate")

    return message.toString()
}

@Throws(JSONException::class)
fun sdpMessage(sdp: String): String {
    val message = JSONObject()
    message.put("type", "Sdp")

    val data = JSONObject()
    data.put("sdp", sdp)

    message.put("data", data)

    return message.toString()
}

@Throws(JSONException::class)
fun readyMessage(deviceId: String): String {
    val message = JSONObject()
    message.put("type", "Ready")

    val data = JSONObject()
    data.put("device_id", deviceId)
    data.put("version", 11)

    message.put("data", data)

    return message.toString()
}

@Throws(JSONException::class)
fun channelJoinCommand(channelId: String): String {
    val commandStr = JSONObject()
    commandStr.put("command", "channel_join")

    val data = JSONObject()
    data.put("channel", channelId)

    commandStr.put("data", data)

    return commandStr.toString()
}

@Throws(JSONException::class)
fun channelLeaveCommand(channelId: String): String {
    val commandStr = JSONObject()
    commandStr.put("command", "channel_leave")

    val data = JSONObject()
    data.put("channel", channelId)

    commandStr.put("data", data)

    return commandStr.toString()
}

@Throws(JSONException::class)
fun channelMessageCommand(channelId: String, message: String): String {
    val commandStr = JSONObject()
    commandStr.put("command", "channel_message")

    val data = JSONObject()
    data.put("channel", channelId)
    // The message is stored as a string value. JSON text passed in, such as the output of
    // sdpMessage, is therefore embedded as an escaped string and not as a nested object.
    data.put("message", message)

    commandStr.put("data", data)

    return commandStr.toString()
}
