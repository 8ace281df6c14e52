/*
 * Represents a chat message in a channel, parsed from JSON with its extensions kept as raw JSON
 * text. Messages parsed this way are always marked Sent.
 */
package app.contacts

import android.text.TextUtils
import app.call.CallEndReason
import org.json.JSONObject

data class Message @JvmOverloads constructor(
		// Message id
		val messageId: Int,
		// Channel id
		val channelId: String,
		// Sender user id
		val senderUserId: Int,
		// Message text
		val messageText: String,
		// Timestamp
		val timestamp: String,
		// Checks if you're read
		var isRead: Boolean,
		// Sended message or not
		val sentStatus: MessageSentStatus,
		// Extensions json
		val extensions: String? = null) {

	/**
	 * False when extensions is null or empty text.
	 */
	fun hasExtensions(): Boolean {
		return !TextUtils.isEmpty(extensions)
	}
	companion object {
		// Initializer
		@JvmStatic
		fun fromJson(json: JSONObject, read: Boolean): Message {
			val msgId = json.getString("id").toInt()
			val msgChannelId = json.getString("channel")
			val msgSenderObject = json.getJSONObject("from")
			val senderId = msgSenderObject.getString("user_id").toInt()
			val text = json.getString("message")
			val timestamp = json.getString("time")
			// The JSON read flag takes priority; the read argument applies only when that flag is
			// missing.
			var isRead = json.optBoolean("read", read)
			val extensions = json.optJSONObject("extensions")
			val extensionsJson = extensions?.toString()
			// Call messages are forced to read unless they are unread with status no_reply, so
			// only unanswered calls stay unread; for example, unread with ended becomes read.
			if(extensions != null && extensions.has("call")) {
				val call = extensions.getJSONObject("call")
				val callStatusString = call.getString("status")
				// Throws IllegalArgumentException for a status that is not a CallEndReason name.
				val callStatus = CallEndReason.valueOf(callStatusString)
				isRead = if (!isRead && callStatus == CallEndReason.no_reply) {
					false
				} else {
					true
				}
			}
			return Message(
				msgId,
				msgChannelId,
				senderId,
				text,
				timestamp,
				isRead,
				MessageSentStatus.Sent,
				extensionsJson)
		}
	}
}
