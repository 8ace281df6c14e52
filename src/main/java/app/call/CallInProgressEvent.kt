/*
 * Event for a call in progress, giving its target and call type.
 */
package app.call

data class CallInProgressEvent(
    override val targetId: String,
    val callType: CallType
) : CallEvent(CallEventType.CallInProgress)
