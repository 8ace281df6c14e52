/*
 * Suppressing exception handler whose createPrinter returns a new DefaultErrorReporter on each
 * call.
 */
package bootstrap

import defaultreporting.DefaultErrorReporter
import errors.SuppressingExceptionHandler
import reporting.ErrorReporter

open class DefaultExceptionHandler : SuppressingExceptionHandler() {
    override fun createPrinter(): ErrorReporter =
        DefaultErrorReporter()
}
