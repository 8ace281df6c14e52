/*
 * Builds the DeviceInfo that describes this phone. Its name comes from the build manufacturer and
 * model. Its ID comes from app preferences; the first time, the Android ID is read and persisted
 * there. The JvmName annotation exposes these top-level functions to Java under the class name
 * DeviceIdentity.
 */
@file:JvmName("DeviceIdentity")

package app.contacts

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.bravaren.manycam.R

// Returns the stored device ID; on first use the Android ID is read and stored.
@SuppressLint("HardwareIds")
private fun getDeviceId(context: Context): String? {
    val preferences = context.getSharedPreferences(
        context.getString(R.string.preferences),
        Context.MODE_PRIVATE
    )

    var deviceId = preferences.getString(context.getString(R.string.preferences_device_id), null)
    // Only a call that finds no stored value reads Settings.Secure; later calls return the
    // persisted value.
    if (deviceId == null) {
        deviceId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        val edit = preferences.edit()
        edit.putString(
            context.getString(R.string.preferences_device_id),
            deviceId
        )
        edit.apply()
    }
    return deviceId
}

fun getDeviceInfo(context: Context): DeviceInfo {
    // The fixed placeholder is used only when both the stored value and the Android ID are null.
    val deviceId = getDeviceId(context) ?: "UNRECOGNIZED_DEVICE_ID"
    return DeviceInfo(getDeviceModelName(), deviceId, "2.5.1d")
}

private fun getDeviceModelName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    return when {
        // Example: manufacturer Google with model Google Pixel gives Google Pixel; manufacturer
        // samsung with model SM-G991B gives Samsung SM-G991B.
        model.startsWith(manufacturer) -> capitalize(model)
        else -> "${capitalize(manufacturer)} $model"
    }
}

/**
 * Uppercases only the first character and leaves the rest unchanged.
 */
private fun capitalize(string: String): String {
    val first = string[0]
    return when {
        first.isUpperCase() -> string
        else -> "${first.uppercaseChar()}" + string.substring(1)
    }
}
