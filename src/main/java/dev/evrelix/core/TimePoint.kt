/*
 * Holds a named epoch with monotonic and UTC millisecond readings; plusMillis advances both by the
 * same non-negative amount.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
public data class TimePoint(
    public val epoch: String, public val monotonicMs: Long, public val utcMs: Long
) {
    init {
        require(epoch.isNotBlank())
        require(monotonicMs >= 0)
    }

    public fun plusMillis(duration: Long): TimePoint {
        require(duration >= 0)
        // Rejects any duration whose monotonic sum would pass Long.MAX_VALUE.
        require(monotonicMs <= Long.MAX_VALUE - duration)
        return copy(
            monotonicMs = monotonicMs + duration, utcMs = utcMs + duration
        )
    }
}
