package app.coroutines

/**
 * Tells whether JVM assertions are switched on for this code, the guard the heap checks use.
 */
object Diagnostics {
    private val ASSERTIONS_ENABLED = Diagnostics::class.java.desiredAssertionStatus()

    @JvmStatic
    fun assertionsEnabled(): Boolean = ASSERTIONS_ENABLED
}
