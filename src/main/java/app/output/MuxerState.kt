/*
 * Shared ready signal: Waiting until both track formats are set, then Ready.
 */
package app.output

enum class MuxerState {
    Waiting,
    Ready
}
