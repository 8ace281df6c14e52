/*
 * Uploads saved error reports. Files in the report directory named like error_log_17.json are
 * parsed, invalid ones are skipped, and the rest are sorted, with at most 1000 sent as
 * "error_reports". When the response has no b() value and its body has success set to true, the
 * parsed reports' files are deleted. uploadIfEnabled puts a check on n.k() in front of
 * uploadReports.
 */
package errorreport

import analytics.ReportClient
import auth.cache.SdkSettings
import com.facebook.n
import com.facebook.o_2
import com.facebook.r_2
import java.io.File
import java.io.FilenameFilter
import java.util.ArrayList
import java.util.Comparator
import org.json.JSONArray
import org.json.JSONException

object ErrorReports {

    @JvmStatic
    fun uploadIfEnabled() {
        if (n.k()) {
            uploadReports()
        }
    }

    @JvmStatic
    fun listReportFiles(): Array<File> {
        // A missing report directory yields an empty array.
        val reportDir = ReportClient.getReportDirectory() ?: return emptyArray()
        return reportDir.listFiles(ReportFileFilter)
    }

    @JvmStatic
    fun saveReport(reason: String) {
        // Saving failures are swallowed, so callers never see them.
        try {
            ErrorLogEntry(reason).save()
        } catch (ignore: Exception) {
            // Do nothing
        }
    }

    @JvmStatic
    fun uploadReports() {
        if (SdkSettings.isReportingDisabled()) {
            return
        }

        val reportFiles = listReportFiles()
        val reports = ArrayList<ErrorLogEntry>()
        for (reportFile in reportFiles) {
            val report = ErrorLogEntry(reportFile)
            if (report.isValid()) {
                reports.add(report)
            }
        }
        reports.sortWith(ReportComparator)
        val reportArray = JSONArray()
        // With 1200 valid reports, indices 0 to 999 are added and the loop stops at 1000.
        for (i in reports.indices) {
            if (i >= MAX_REPORT_COUNT) {
                break
            }
            reportArray.put(reports[i])
        }
        ReportClient.send("error_reports", reportArray, object : o_2.b_2 {
            override fun b(response: r_2) {
                // A JSONException from reading the body is ignored, so no files are deleted.
                try {
                    if (response.b() == null) {
                        val body = response.d()
                        if (body != null && body.getBoolean("success")) {
                            for (report in reports) {
                                report.delete()
                            }
                        }
                    }
                } catch (e: JSONException) {
                }
            }

        })
    }

    private object ReportFileFilter : FilenameFilter {
        override fun accept(dir: File?, name: String?): Boolean {
            return name!!.matches(Regex(java.lang.String.format("^%s[0-9]+.json\$", "error_log_")))
        }
    }

    private object ReportComparator : Comparator<ErrorLogEntry> {
        override fun compare(lhs: ErrorLogEntry?, rhs: ErrorLogEntry?): Int {
            // Null arguments throw; the ordering is ErrorLogEntry's own compareTo.
            return lhs!!.compareTo(rhs!!)
        }
    }

    private const val MAX_REPORT_COUNT = 1000
}
