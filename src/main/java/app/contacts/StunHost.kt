/*
 * One ICE server entry of a given type, with a nullable username and password.
 */
package app.contacts

data class StunHost(val type: IceServerType, val address: String, val port: Int, val username: String?, val password: String?)
