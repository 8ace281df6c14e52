/*
 * Three call end reasons; parseEndReason maps incoming strings onto them.
 */
package app.call

enum class CallEndReason {
    ended,
    rejected,
    no_reply
}
