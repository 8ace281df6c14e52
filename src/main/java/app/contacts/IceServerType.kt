/*
 * Two lowercase constants naming the kind of ICE server: stun or turn.
 */
package app.contacts

enum class IceServerType {
    stun, turn
}
