/*
 * Registers the crash, error and ANR listeners with b_2, but only when n.k() returns true.
 */
package analytics

import com.facebook.internal.b_2
import com.facebook.n

object ReportingFeatures {
    @JvmStatic
    fun enable() {
        if (!n.k()) {
            return
        }

        b_2.a(b_2.b_3.CrashReport, CrashShieldListener)
        b_2.a(b_2.b_3.ErrorReport, ErrorReportListener)
        b_2.a(b_2.b_3.AnrReport, AnrReportListener)
    }
}
