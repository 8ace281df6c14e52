/*
 * Encodes results as untyped values: anything that is not a Failure counts as success, and a
 * Failure carries its throwable. box returns its argument unchanged, and exceptionOrNull yields
 * null for successes.
 */
package app.util4

import java.io.Serializable

class Result<out T> : Serializable {
    class Failure(
        @JvmField val exception : Throwable
    ) : Serializable {
        /**
         * Two failures are equal when their throwables are equal.
         */
        override fun equals(other : Any?) : Boolean = other is Failure && exception == other.exception

        override fun hashCode() : Int = exception.hashCode()

        override fun toString() : String = "Failure($exception)"
    }

    companion object {
        @JvmStatic
        fun isSuccess(value : Any?) : Boolean = value !is Failure

        @JvmStatic
        fun isFailure(value : Any?) : Boolean = value is Failure

        @JvmStatic
        fun exceptionOrNull(value : Any?) : Throwable? = when (value) {
            is Failure -> value.exception
            else -> null
        }

        @JvmStatic
        fun box(value : Any?) : Any? = value
    }
}
