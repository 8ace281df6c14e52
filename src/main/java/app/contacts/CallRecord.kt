/*
 * Holds one call's length and outcome, parsed from a JSON object.
 */
package app.contacts

import org.json.JSONObject

data class CallRecord(
	// Duration
	val duration: Int,
	// Status
	val callResult: CallResult) {
	companion object {
		// Init
		@JvmStatic
		fun fromJson(json: JSONObject) : CallRecord {
			// The duration arrives as a string, so non-numeric text throws NumberFormatException.
			val duration = json.getString("duration").toInt()
			val status = json.getString("status")
			// valueOf throws IllegalArgumentException when the status text matches no CallResult
			// constant exactly.
			val result = CallResult.valueOf(status)
			return CallRecord(duration, result)
		}
	}
}
