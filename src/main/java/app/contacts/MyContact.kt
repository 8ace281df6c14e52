/*
 * Holds a profile with its email confirmation state, parsed from JSON, and reports whether the
 * required name or email fields are empty.
 */
package app.contacts

import org.json.JSONObject

data class MyContact(
     // Contact id
     val contactId: Int,
     // User id
     val userId: Int,
     val userName: String,
     // Contact e-mail
     val email: String,
     // Email status
     val emailConfirmed: Boolean,
     // First name
     val firstName: String,
     // Last name
     val lastName: String) {

	val isEmailUnconfirmed: Boolean get() {
		return !emailConfirmed
	}

	/**
	 * The username is not checked; an empty first name, last name or email returns true.
	 */
	fun hasEmptyFields(): Boolean {
		if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty()) {
			return true
		}
		return false
	}

	companion object {
		@JvmStatic
		fun fromJson(json: JSONObject): MyContact {
			val contact_id = json.getInt("contact_id")
			val userId = json.getInt("user_id")
			// Only the username may be missing; every other key is required, and a missing key
			// makes getInt, getString or getBoolean throw JSONException.
			val userName = json.optString("username", "")
			val email = json.getString("email")
			val emailConfirmation = json.getBoolean("confirmed_email")
			val firstName = json.getString("first_name")
			val lastName = json.getString("last_name")
			return MyContact(contact_id, userId, userName, email, emailConfirmation, firstName, lastName)
		}
    }
}
