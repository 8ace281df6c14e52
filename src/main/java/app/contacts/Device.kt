/*
 * Immutable description of one device, built from a connection request, from a JSON object, or by
 * copying another Device. Equality and hashing cover all six fields. The JSON path requires
 * device_name, device_type and device_id, and falls back to 0 and false for api_version and
 * is_shared_device. The type text goes through DeviceType.fromString, so unrecognised types become
 * unknown.
 */
package app.contacts

import app.notification.ConnectAsDeviceRequest
import org.json.JSONObject

class Device(
    val name: String,
    val type: DeviceType,
    val id: String,
    val apiVersion: Int,
    val isShared: Boolean,
    val isSelf: Boolean
) {
    /**
     * The local device never counts as mobile, even when its type is android or ios.
     */
    val isMobile: Boolean get() = if (isSelf) false else type == DeviceType.android || type == DeviceType.ios

    /**
     * A device built from a request is never marked as self.
     */
    constructor(r: ConnectAsDeviceRequest)
        : this(r.deviceName, DeviceType.fromString(r.deviceType), r.deviceId, r.apiVersion, r.isShared, false)

    override fun equals(
        other: Any?
    ): Boolean {
        if (this === other) {
            return true
        }

        // Exact class match rather than an is-check, so an instance of a subclass never equals a
        // plain Device.
        if (other?.javaClass != javaClass) {
            return false
        }

        other as Device

        if (name != other.name) {
            return false
        }
        if (type != other.type) {
            return false
        }
        if (id != other.id) {
            return false
        }
        if (apiVersion != other.apiVersion) {
            return false
        }
        if (isShared != other.isShared) {
            return false
        }

        return isSelf == other.isSelf
    }

    /**
     * Folds the same six fields that equals compares, using multiplier 31, so equal devices hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + apiVersion
        result = 31 * result + isShared.hashCode()
        result = 31 * result + isSelf.hashCode()
        return result
    }

    override fun toString(): String {
        return "Device(name=$name, type=$type, id=$id, apiVersion=$apiVersion, isShared=$isShared, isSelf=$isSelf)"
    }

    // PARSING

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject, isSelf: Boolean): Device {
            // getString throws JSONException when a required key is missing.
            val deviceName = json.getString("device_name")
            val deviceTypeStr = json.getString("device_type")
            val deviceType = DeviceType.fromString(deviceTypeStr)
            val deviceId = json.getString("device_id")
            val apiVer = json.optInt("api_version", 0)
            val isShared = json.optBoolean("is_shared_device", false)
            return Device(deviceName, deviceType, deviceId, apiVer, isShared, isSelf)
        }

        /** A copy of the given device, as the device lists publish it. */
        @JvmStatic
        fun from(device: Device): Device =
            Device(device.name, device.type, device.id, device.apiVersion, device.isShared, device.isSelf)
    }

}
