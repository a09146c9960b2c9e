/*
 * Writes each uncaught exception's stack trace to a new timestamped file in the app's private
 * Crash_Reports directory. It then hands the exception to whatever handler was the default when
 * this object was constructed.
 */
package app.ble.lock

import android.content.Context
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

class CrashReportHandler(private val context: Context) : Thread.UncaughtExceptionHandler {
    /**
     * Read once at construction, so this refers to the previous default rather than to this
     * handler after it is installed.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        val timestamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(Date())
        val stackTrace = Log.getStackTraceString(exception)

        val reportFileName = "$timestamp.STACKTRACE"
        val dstFolder = context.getDir("Crash_Reports", Context.MODE_PRIVATE)
        if (!dstFolder.exists()) {
            dstFolder.mkdir()
        }

        val outputFile = File(dstFolder, reportFileName)
        outputFile.createNewFile()

        BufferedOutputStream(FileOutputStream(outputFile, true), 8192).use { out ->
            out.write(stackTrace.toByteArray())
        }

        // Forwarding comes last, so the report is already written when normal uncaught handling
        // continues.
        defaultHandler.uncaughtException(thread, exception)
    }
}
