/*
 * On a true callback, enables crash report handling, then checks two further b_2.g flags to enable
 * exception logging and crash reporting or to run Warmup.prepare.
 */
package analytics

import com.facebook.internal.b_2
import crash.CrashReporter
import crashhandling.CrashReportHandler
import app.util2.Warmup

internal object CrashShieldListener : b_2.a_2 {
    override fun a(enabled: Boolean) {

        if (enabled) {
            CrashReportHandler.enable()

            if (b_2.g(b_2.b_3.CrashShield)) {
                ExceptionLogger.enable()
                CrashReporter.enable()
            }

            if (b_2.g(b_2.b_3.ThreadCheck)) {
                Warmup.prepare()
            }
        }
    }
}
