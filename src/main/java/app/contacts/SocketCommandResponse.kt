/*
 * Parsed reply to a socket command: the command name, a CommandStatus, a data object and an
 * optional error object. The name comes from the command key; the rest comes from the result
 * object. Callers match a reply to its request with isCommand, check isError, and read errorCode.
 * errorCode is 0 when there is no error object or it has no code.
 */
package app.contacts

import org.json.JSONObject

class SocketCommandResponse(
    private val command: String,
    private val status: CommandStatus,
    private val data: JSONObject,
    private val error: JSONObject?
) {
    val isError: Boolean get() = status == CommandStatus.error

    /**
     * Plain string equality; a null argument never matches, because command is non-null.
     */
    fun isCommand(command: String?): Boolean {
        return this.command == command
    }

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): SocketCommandResponse {
            val command = json.getString("command")
            val result = json.getJSONObject("result")
            // valueOf is case-sensitive and throws IllegalArgumentException when the status text
            // names no constant.
            val status = CommandStatus.valueOf(result.getString("status"))
            val data = result.getJSONObject("data")
            // The error key must be present. A JSON null reads back as the text null and yields no
            // error object; any other value must be an object.
            val error = if (result.getString("error") != "null") result.getJSONObject("error") else null
            return SocketCommandResponse(command, status, data, error)
        }
    }

    /**
     * Example: error {"code": 403} gives 403, while error {} or no error gives 0.
     */
    val errorCode: Int
        get() {
            if (error == null) {
                return 0
            }
            return error.optInt("code", 0)
        }

    // OTHER

    override fun equals(
        other: Any?
    ): Boolean {
        if (this === other) {
            return true
        }

        if (other !is SocketCommandResponse) {
            return false
        }

        if (this.command != other.command) {
            return false
        }

        if (this.status != other.status) {
            return false
        }

        if (this.data != other.data) {
            return false
        }

        if (this.error != other.error) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = this.command.hashCode()
        result = result * 31 + this.status.hashCode()
        result = result * 31 + this.data.hashCode()
        // A null error contributes 0 to the hash.
        result = result * 31 + (this.error?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SocketCommandResponse(command=${this.command}, status=${this.status}, data=${this.data}, error=${this.error})"
    }
}
