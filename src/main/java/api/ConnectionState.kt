package api

/**
 * State of the connection to the contacts socket server.
 */
enum class ConnectionState {
    Connected, Connecting, Disconnected
}
