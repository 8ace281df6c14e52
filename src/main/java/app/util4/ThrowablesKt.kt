/*
 * Adds a suppressed exception, skipping the case where it is the receiver itself.
 */
package app.util4

import kotlin.addSuppressed as addSuppressedToCause

public fun Throwable.addSuppressed(exception: Throwable) {
    if (this !== exception) {
        this.addSuppressedToCause(exception)
    }
}
