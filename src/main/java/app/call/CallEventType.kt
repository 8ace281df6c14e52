/*
 * Five kinds of call event; the event classes pass one to CallEvent's constructor.
 */
package app.call

enum class CallEventType {
    IncomingCallInitiated,
    OutgoingCallInitiated,
    CallInProgress,
    CallFinished,
    MicPermissionRequest,
}
