/*
 * Base for call events: each carries a fixed event type and a target id.
 */
package app.call

abstract class CallEvent(
    val eventType: CallEventType
) {
    abstract val targetId: String
}
