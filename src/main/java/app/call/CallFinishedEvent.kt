/*
 * Event for a finished call, with an optional integer finish message and call type.
 */
package app.call

import app.functional.OptionalInt

data class CallFinishedEvent(
    override val targetId: String,
    val finishMessage: OptionalInt,
    val callType: CallType
) : CallEvent(CallEventType.CallFinished)
