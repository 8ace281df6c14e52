/*
 * Two lowercase constants, online and offline, naming a connection state.
 */
package app.contacts

enum class ConnectionState {
    online, offline
}
