/*
 * Models a contact built from one of two sources: a database cursor row read by column position,
 * or a JSON object. The JSON path also reads the last message id from the optional im object.
 */
package app.contacts

import android.database.Cursor
import org.json.JSONObject

data class Contact(
	// Contact id
	val contactId: Int,
	// User id
	val userId: Int,
	// Contact e-mail
	val email: String,
	// User login
	val userName: String,
	// Display name
	val displayName: String,
	// Status
	val status: ContactStatus,
	// Creation timestamp
	var creationDate: String,
	// Channel id
	val channelId: String?
) {
	/**
	 * Declared outside the constructor, so the data class equals, hashCode and copy ignore it, and
	 * neither factory sets it.
	 */
	var isFavorite: Boolean = false
	/**
	 * -1 means no last message id is known; only fromJson overwrites it.
	 */
	var lastMessageId = -1
	companion object {
		@JvmStatic
		fun fromCursor(c: Cursor): Contact {
			// Columns are read by position, so the query must select contact id, user id, channel,
			// display name, user name, email, status and creation date in this order.
			var col = 0
			val contactId = c.getInt(col++)
			val userId = c.getInt(col++)
			val channelId = c.getString(col++)
			val displayName = c.getString(col++)
			val userName = c.getString(col++)
			val email = c.getString(col++)
			// Throws IllegalArgumentException when the stored status is not a ContactStatus name.
			val status = ContactStatus.valueOf(c.getString(col++))
			val creationDate = c.getString(col)
			return Contact(
				contactId,
				userId,
				email,
				userName,
				displayName,
				status,
				creationDate,
				channelId)
		}

		@JvmStatic
		fun fromJson(json: JSONObject): Contact {
			// creation_time wins when present; otherwise creation_date is required.
			var contact = Contact(
				contactId = json.getInt("contact_id"),
				userId = json.optInt("user_id", -1),
				email = json.optString("email", ""),
				userName = json.optString("username", ""),
				displayName = json.getString("name"),
				status = ContactStatus.valueOf(json.getString("status")),
				creationDate = json.getString(if (!json.has("creation_time")) "creation_date" else "creation_time"),
				channelId = json.optJSONObject("im")?.getString("channel"))
			val interaction = json.optJSONObject("im")
			if (interaction != null) {
				contact.lastMessageId = interaction.optInt("last_message_id", -1)
			}
			return contact
		}
	}
}
