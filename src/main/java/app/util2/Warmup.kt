/*
 * prepare does nothing, and @JvmStatic lets Java call Warmup.prepare() directly.
 */
package app.util2

object Warmup {
    @JvmStatic
    fun prepare() {
    }
}
