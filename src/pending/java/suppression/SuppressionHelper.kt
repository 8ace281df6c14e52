package suppression

import java.lang.reflect.Method

open class SuppressionHelper {

    /**
     * Does nothing when the runtime lacks addSuppressed, so the exception is then dropped
     * silently.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createPrinter(): n8.c_2 {
        return n8.b_2()
    }

    private object SuppressedMethods {
        /** Throwable.addSuppressed(Throwable), or null if the runtime lacks it. */
        @JvmField
        val addSuppressedMethod: Method?

        init {
            // Found by reflection so this also runs on runtimes without addSuppressed.
            val throwableMethods = Throwable::class.java.methods
            addSuppressedMethod = throwableMethods.find {
                it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
            }
            // getSuppressed is looked up as well; the result is not kept.
            throwableMethods.find { it.name == "getSuppressed" }
        }
    }

}
