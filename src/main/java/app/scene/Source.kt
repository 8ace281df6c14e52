/*
 * Holds one source with id, display name, type and a mutable active flag. parse reads these from
 * JSON, maps the type string through SourceType.fromString and treats only active == 1 as active.
 */
package app.scene

import org.json.JSONObject

class Source(val id: Int, val name: String, val type: SourceType, var active: Boolean) {

    companion object {
        fun parse(json: JSONObject): Source {
            val typeString = json.getString("type")
            val displayName = json.getString("display_name")
            val id = json.getInt("id")
            val active = json.getInt("active") == 1
            val type = SourceType.fromString(typeString)
            return Source(
                id,
                displayName, type, active)
        }
    }
}
