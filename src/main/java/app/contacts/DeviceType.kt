/*
 * Device platform types; fromString matches a constant name exactly and case-sensitively,
 * otherwise returning unknown.
 */
package app.contacts

enum class DeviceType {
    android, ios, win, mac, unknown;

    companion object {
        @JvmStatic
        fun fromString(value: String): DeviceType {
            DeviceType.values().forEach { if (it.name == value) return it }
            return DeviceType.unknown
        }
    }
}
