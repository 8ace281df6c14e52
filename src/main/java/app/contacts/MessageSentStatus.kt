/*
 * Lists message delivery states; messages parsed from JSON start as Sent.
 */
package app.contacts

// Status
enum class MessageSentStatus {
	Sent, Sending, Unsent
}
