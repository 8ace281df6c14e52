/*
 * Wraps a throwable in Result.Failure and returns it as untyped Any.
 */
package app.util4

fun createFailure(exception : Throwable) : Any = Result.Failure(exception)
