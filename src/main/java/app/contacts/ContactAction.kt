package app.contacts

/**
 * Constant names match the server's action strings exactly.
 */
enum class ContactAction {
    approve,
    decline,
    /// This actions is create contact
    add,
    /// This action is delete contact
    delete,
    /// This action is block contact
    ban,
    /// This action is unblock contact
    unban,
    change
}
