/*
 * Records each exception as suppressed on its cause via Throwable.addSuppressed.
 */
package errors

import suppression.SuppressionHelper

open class SuppressingExceptionHandler : SuppressionHelper() {

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
