/*
 * Lists the link states of a contact and groups them into the checks the code asks about.
 */
package app.contacts

enum class ContactStatus {
	pending_out,
	pending_in,
	linked,
	declined,
	banned;

	/**
	 * True for linked, banned and pending_in; false for pending_out and declined.
	 */
	val isActionable: Boolean get() {
		return this == linked || this == banned || this == pending_in
	}
	val isLinked: Boolean get() {
		return this == linked
	}
	val isLinkedOrBanned: Boolean get() {
		return this == linked || this == banned
	}
}
