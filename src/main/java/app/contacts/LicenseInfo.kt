/*
 * Holds a license record parsed from a JSON object: type, uid, date and signature, plus the whole
 * object re-serialised as text. Only isPro and json are visible outside the class. Equality and
 * hashing use all five fields, including the serialised text.
 */
package app.contacts

import org.json.JSONObject

class LicenseInfo(
    private val licenseType: String,
    private val uid: String,
    private val date: String,
    private val signature: String,
    val json: String
) {
    /**
     * Case-insensitive check. Example: a subscription_type of PRO or Pro gives true, while free
     * gives false.
     */
    val isPro: Boolean get() = "pro".equals(licenseType, ignoreCase = true)

    // PARSING

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): LicenseInfo {
            // All four keys are required; getString throws JSONException if any of them is
            // missing.
            val licenseType = json.getString("subscription_type")
            val uid = json.getString("uid")
            val date = json.getString("date")
            val signature = json.getString("sig")
            // Text of the entire input object, so it also carries any keys beyond the four read
            // here.
            val jsonStr = json.toString()
            return LicenseInfo(licenseType, uid, date, signature, jsonStr)
        }
    }

    // OTHER

    override fun equals(
        other: Any?
    ): Boolean {
        if (this === other) {
            return true
        }

        if (other !is LicenseInfo) {
            return false
        }

        if (this.licenseType != other.licenseType) {
            return false
        }

        if (this.uid != other.uid) {
            return false
        }

        if (this.date != other.date) {
            return false
        }

        if (this.signature != other.signature) {
            return false
        }

        if (this.json != other.json) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = this.licenseType.hashCode()
        result = result * 31 + this.uid.hashCode()
        result = result * 31 + this.date.hashCode()
        result = result * 31 + this.signature.hashCode()
        result = result * 31 + this.json.hashCode()
        return result
    }

    override fun toString(): String {
        return "LicenseInfo(licenseType=${this.licenseType}, uid=${this.uid}, date=${this.date}, signature=${this.signature}, json=${this.json})"
    }
}
