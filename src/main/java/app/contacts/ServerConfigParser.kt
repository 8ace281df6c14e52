/*
 * Turns a JSON array of ICE server entries into StunHost objects, splitting each host string into
 * an address and a port.
 */
@file:JvmName("ServerConfigParser")

package app.contacts

import org.json.JSONArray
import org.json.JSONObject

fun parseServerConfigs(jsonArray: JSONArray): List<StunHost> {
	val configs: MutableList<StunHost> = ArrayList(jsonArray.length())
	for (hostIndex in 0 until jsonArray.length()) {
		val server = jsonArray.optJSONObject(hostIndex)
		configs.add(parseServerConfig(server))
	}
	return configs
}

fun parseServerConfig(json: JSONObject): StunHost {
	val type = IceServerType.valueOf(json.getString("type"))
	val host = json.getString("host")
	val hostParts = host.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
	val ip = hostParts[0]
	val port = hostParts[1].toInt()
	// optString returns an empty string when the user or password key is absent.
	val user = json.optString("user")
	val pwd = json.optString("pwd")
	return StunHost(type, ip, port, user, pwd)
}
