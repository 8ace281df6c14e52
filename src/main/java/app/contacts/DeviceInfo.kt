/*
 * The identity this client sends about itself. toJson writes the name, id and client version, and
 * always fixes device_type to android and api_version to 11. Equality and hashing cover only the
 * three constructor fields.
 */
package app.contacts

import org.json.JSONObject

class DeviceInfo(
    val name: String,
    val id: String,
    private val clientVersion: String
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("device_name", name)
        json.put("device_id", id)
        json.put("device_type", DeviceType.android)
        json.put("api_version", 11)
        json.put("client_version", clientVersion)
        return json
    }

    override fun equals(
        other: Any?
    ): Boolean {
        if (this === other) {
            return true
        }

        // This is an is-check, unlike in Device, so a subclass instance can compare equal.
        if (other !is DeviceInfo) {
            return false
        }

        if (this.name != other.name) {
            return false
        }

        if (this.id != other.id) {
            return false
        }

        if (this.clientVersion != other.clientVersion) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = this.name.hashCode()
        result = result * 31 + this.id.hashCode()
        result = result * 31 + this.clientVersion.hashCode()
        return result
    }

    override fun toString(): String {
        return "TheDevice(name=${this.name}, id=${this.id}, clientVersion=${this.clientVersion})"
    }
}
