/*
 * Records crashes once enable() has been called. Each report marks its object as handled, logs and
 * saves the error when n.k() is true, and passes the error to reportOnMainThread. Because
 * isEnabled returns false, the main-thread posting path is never taken.
 */
package crash

import analytics.ErrorRecord
import analytics.ExceptionLogger
import android.os.Handler
import android.os.Looper
import com.facebook.n
import java.util.Collections
import java.util.WeakHashMap

internal object CrashReporter {
    private var enabled = false
    /**
     * Weak keys let handled objects be garbage collected without being removed here.
     */
    private val handledObjects = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun report(throwable: Throwable, obj: Any) {
        if (!enabled) {
            return
        }
        // Recorded even when n.k() is false.
        handledObjects.add(obj)
        if (n.k()) {
            ExceptionLogger.log(throwable)
            ErrorRecord.ErrorHandlerFactory.create(throwable, ErrorRecord.ErrorCategory.CrashShield).save()
        }
        reportOnMainThread(throwable)
    }

    @JvmStatic
    fun isHandled(obj: Any): Boolean {
        return handledObjects.contains(obj)
    }

    // Rethrowing on the main thread is switched off.
    @JvmStatic
    fun isEnabled(): Boolean {
        return false
    }

    @JvmStatic
    fun reportOnMainThread(throwable: Throwable) {
        if (isEnabled()) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    // Here this is the posted Runnable, which report later marks as handled.
                    if (isHandled(this)) {
                        return
                    }
                    try {
                        throw RuntimeException(throwable)
                    } catch (exception: Throwable) {
                        report(exception, this)
                    }
                }
            })
        }
    }
}
