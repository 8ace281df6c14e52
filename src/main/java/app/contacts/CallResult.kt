/*
 * Lists call outcomes, named to match the status strings parsed from JSON.
 */
package app.contacts

enum class CallResult {
	ended,
	rejected,
	no_reply
}
