/*
 * Message kinds whose value is the ordinal plus one: Message is 1 and CallMark is 2.
 */
package message

internal enum class MessageType {
    Message,
    CallMark;

    val value: Int
        get() = ordinal + 1
}
