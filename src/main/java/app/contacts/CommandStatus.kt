package app.contacts

/**
 * The "status" of a websocket command reply ({"command":…, "result":{"status":…}}). Constants are
 * named exactly as the server spells them, since SocketCommandResponse reads them with valueOf.
 */
enum class CommandStatus {
    success,
    error
}
