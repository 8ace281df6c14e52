package app.call

/**
 * The type of a call.
 */
enum class CallType {
    /**
     * A call to a contact.
     */
    ToContact,
}
