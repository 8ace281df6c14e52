/*
 * Callback that triggers ErrorReports.uploadIfEnabled when called with true, and ignores false.
 */
package analytics

import com.facebook.internal.b_2
import errorreport.ErrorReports

internal object ErrorReportListener : b_2.a_2 {
    override fun a(enabled: Boolean) {
        if (enabled) {
            ErrorReports.uploadIfEnabled()
        }
    }
}
