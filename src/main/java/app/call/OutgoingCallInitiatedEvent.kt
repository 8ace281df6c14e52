/*
 * Event for an outgoing call that was started, with target and call type.
 */
package app.call

data class OutgoingCallInitiatedEvent(
    override val targetId: String,
    val callType: CallType,
) : CallEvent(CallEventType.OutgoingCallInitiated)
