/*
 * Keeps session JSON objects in a process-wide concurrent map keyed by access token; storing under
 * an existing key replaces the earlier value.
 */
package auth.cache

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

object SessionCache {

    private val cache = ConcurrentHashMap<String, JSONObject>()

    @JvmStatic
    fun findSession(accessToken: String): JSONObject? = cache[accessToken]

    @JvmStatic
    fun storeSession(key: String, value: JSONObject) {
        cache[key] = value
    }

}
