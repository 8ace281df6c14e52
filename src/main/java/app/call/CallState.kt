package app.call

/**
 * The call state.
 */
internal enum class CallState {
    Ready, // Ready for another call.
    OutgoingCallConnecting, // Outgoing call that is being connected to the other side.
    IncomingCallRequested, // Incoming call that has not been answered yet.
    IncomingCallAccepted, // Incoming call that has been accepted and is still connecting.
    Talking, // Call in progress.
    /**
     * Leaving this state should return to Ready before a new call starts.
     */
    HangingUp, // Call is being finished/canceled.
}
