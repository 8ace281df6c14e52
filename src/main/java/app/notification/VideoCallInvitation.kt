package app.notification

/**
 * A push invitation to a video call: who calls (user id and contact name) and on which channel.
 */
data class VideoCallInvitation(val userId: Int, val channelName: String, val contactName: String)
