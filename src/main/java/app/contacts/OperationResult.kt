/*
 * Wraps an API reply as a status plus a flat map of the entries found under result.data. fromJson
 * takes the status from ApiStatus.parse. It copies each key of the data object into a HashMap,
 * leaving the map empty when data is not an object. Callers test isSuccess or isError and read
 * values; getFirstString pulls the first element of an array-valued entry.
 */
package app.contacts

import com.bravaren.manycam.remote.webapi.ApiStatus
import org.json.JSONArray
import org.json.JSONObject

class OperationResult(
    val result: ApiStatus,
    val data: Map<String, Any>
) {
    fun isSuccess(): Boolean {
        return result == ApiStatus.Success
    }

    fun isError(): Boolean {
        return result == ApiStatus.Error
    }

    /**
     * False when result.data was not a JSON object or was an object with no keys.
     */
    fun hasData(): Boolean {
        return data.isNotEmpty()
    }

    /**
     * Returns null unless the entry exists and is a JSONArray. Example: data {"ids": ["a", "b"]}
     * with name ids gives a.
     */
    fun getFirstString(name: String): String? {
        if (data.containsKey(name)) {
            val obj = data[name]
            if (obj is JSONArray) {
                return obj.getString(0)
            }
        }
        return null
    }

    // PARSING

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): OperationResult {
            val status = ApiStatus.parse(json)
            val data = HashMap<String, Any>()
            // The result key is required and must be an object. The get operator also throws if
            // result has no data key.
            val resultObj = json.getJSONObject("result")
            val dataObj = resultObj["data"]
            if (dataObj is JSONObject) {
                val it = dataObj.keys()
                while (it.hasNext()) {
                    val key = it.next()
                    // Values are stored as the raw JSON values, so nested objects and arrays stay
                    // JSONObject and JSONArray.
                    data[key] = dataObj[key]
                }
            }
            return OperationResult(status, data)
        }
    }

    // OTHER

    override fun equals(
        other: Any?
    ): Boolean {
        if (this === other) {
            return true
        }

        if (other !is OperationResult) {
            return false
        }

        if (this.result != other.result) {
            return false
        }

        if (this.data != other.data) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = this.result.hashCode()
        result = result * 31 + this.data.hashCode()
        return result
    }

    override fun toString(): String {
        return "OperationResult(result=${this.result}, data=${this.data})"
    }
}
