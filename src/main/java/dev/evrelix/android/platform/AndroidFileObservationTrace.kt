package dev.evrelix.android.platform

import android.content.Context
import android.content.pm.ApplicationInfo
import java.io.File

/**
 * Diagnostic trace appended to app-private no-backup storage. Bounded: an
 * oversized log is cleared and restarted rather than rotated.
 */
internal class AndroidFileObservationTrace private constructor(
    private val file: File,
) : AndroidObservationTrace {
    override val enabled: Boolean
        get() = true

    /**
     * Synchronized so that the size check and the append are never interleaved across threads.
     */
    @Synchronized
    override fun record(line: String) {
        try {
            // Past 256 KiB (262,144 bytes) the whole log is emptied, so the file can exceed the
            // limit by one line at most.
            if (file.length() > MAX_BYTES) file.writeText("")
            file.appendText("$line\n")
        } catch (_: Exception) {
            // Diagnostics must never become a behavior dependency.
        }
    }

    internal companion object {
        const val FILE_NAME: String = "observation-trace.log"
        private const val MAX_BYTES: Long = 256 * 1024

        /**
         * Turns the trace on for debuggable builds only.
         */
        fun install(context: Context): Boolean {
            // Non-debuggable builds return false here and install nothing.
            if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return false
            AndroidObservationTraces.install(
                AndroidFileObservationTrace(File(context.noBackupFilesDir, FILE_NAME)),
            )
            return true
        }
    }
}
