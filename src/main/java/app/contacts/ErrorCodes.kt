/*
 * Maps a numeric socket command error code to the string resource that describes it, so a
 * localized message can be shown.
 */
@file:JvmName("ErrorCodes")

package app.contacts

import com.bravaren.manycam.R

fun getErrorMessageRes(code: Int): Int {
    // Any code not listed here, including zero and positive values, falls back to the
    // unknown-error string.
    return when (code) {
        -11 -> R.string.socket_command_error_invalid_cookie
        -12 -> R.string.socket_command_error_expired_cookie
        -13 -> R.string.socket_command_error_auth_timeout
        -14 -> R.string.socket_command_error_no_such_channel
        -15 -> R.string.socket_command_error_wrong_channel_type
        -2 -> R.string.socket_command_error_invalid_command
        -1 -> R.string.socket_command_error_busy
        else -> R.string.socket_command_error_unknown
    }
}
