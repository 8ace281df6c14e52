package app.call

/**
 * The state of the connection.
 */
enum class ConnectionState {
    /**
     * Waiting for the other side before any connection attempt starts.
     */
    Waiting,

    Connecting,

    None,
}
