/*
 * Maps a reason string to an end reason or a user message. Only exact "ended" and "rejected"
 * match; any other string means no reply or failure, and "ended" yields no message.
 */
package app.call

import android.content.res.Resources
import com.bravaren.manycam.R

fun parseEndReason(reason: String): CallEndReason =
    when (reason) {
        "ended" -> CallEndReason.ended
        "rejected" -> CallEndReason.rejected
        else -> CallEndReason.no_reply
    }

fun getLeaveReasonMessage(res: Resources, reason: String): String? =
    when (reason) {
        "ended" -> null
        "rejected" -> res.getString(R.string.call_leave_reason_rejected)
        else -> res.getString(R.string.call_leave_reason_failed)
    }
