/*
 * Event for an incoming call, carrying a channel id alongside target and call type.
 */
package app.call

data class IncomingCallInitiatedEvent(
    override val targetId: String,
    val channelId: String,
    val callType: CallType,
) : CallEvent(CallEventType.IncomingCallInitiated)
