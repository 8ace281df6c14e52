/*
 * Button-side connection phase, mapped from output states in ControlButtonBase.
 */
package output

enum class ConnectionState {
    None,
    Connecting,
    Connected
}
