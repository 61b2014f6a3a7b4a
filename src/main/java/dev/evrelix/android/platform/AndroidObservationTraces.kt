/*
 * Process-wide forwarder: install swaps the volatile sink, and record passes a line on only while
 * that sink reports enabled.
 */
package dev.evrelix.android.platform

internal object AndroidObservationTraces : AndroidObservationTrace {
    @Volatile
    private var sink = AndroidObservationTrace.NONE

    override val enabled: Boolean get() = sink.enabled

    override fun record(line: String) {
        val current = sink
        if (current.enabled) current.record(line)
    }

    fun install(trace: AndroidObservationTrace) {
        sink = trace
    }
}
