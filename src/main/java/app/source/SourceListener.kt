/*
 * Declares one callback that receives the ActiveSource whose state changed.
 */
package app.source

interface SourceListener {
    fun onStateChanged(source: ActiveSource)
}
