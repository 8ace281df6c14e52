package app.call

import signaling.FinishMessage

/**
 * Carries the raw FinishMessage so listeners can read the end reason themselves.
 */
data class CallFinishedEvent(
    override val targetId: String,
    val finishMessage: FinishMessage,
    val callType: CallType
) : CallEvent(CallEventType.CallFinished)
