/*
 * Sink for text trace lines; NONE reports disabled and drops every line.
 */
package dev.evrelix.android.platform

interface AndroidObservationTrace {
    val enabled: Boolean

    fun record(line: String)

    companion object {
        val NONE: AndroidObservationTrace = object : AndroidObservationTrace {
            override val enabled: Boolean get() = false

            override fun record(line: String) {}
        }
    }
}
