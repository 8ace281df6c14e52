/*
 * Callback that enables ANR reporting when called with true; false does nothing.
 */
package analytics

import anr.AnrReporter
import com.facebook.internal.b_2

internal object AnrReportListener : b_2.a_2 {
    override fun a(enabled: Boolean) {
        if (enabled) {
            AnrReporter.enable()
        }
    }
}
