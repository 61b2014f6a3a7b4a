package dev.evrelix.android.platform

import android.os.SystemClock
import dev.evrelix.core.Clock
import dev.evrelix.core.TimePoint
import java.util.UUID

/**
 * Clock backed by SystemClock.elapsedRealtime, which keeps running in
 * deep sleep. Until an epoch is established, a process-only epoch is used.
 */
public class AndroidClock(
    initialEpoch: String? = null,
) : Clock {
    /**
     * The random UUID after the prefix gives each process its own epoch, so time points from two
     * processes never share an epoch.
     */
    private var epoch: String = initialEpoch ?: "$PROCESS_PREFIX${UUID.randomUUID()}"

    /**
     * False while the epoch is a process epoch, which carries no continuity
     * to anything persisted from another process.
     */
    public val continuityEstablished: Boolean
        get() = !epoch.startsWith(PROCESS_PREFIX)

    /**
     * Adopts [value] as the epoch once. Ignored when continuity is already
     * established or the value is blank.
     */
    public fun establish(value: String) {
        if (!continuityEstablished && value.isNotBlank()) epoch = value
    }

    /**
     * monotonicMs is comparable only between points of the same epoch, while utcMs follows the
     * wall clock and can jump.
     */
    override fun now(): TimePoint = TimePoint(
        epoch = epoch,
        monotonicMs = SystemClock.elapsedRealtime(),
        utcMs = System.currentTimeMillis(),
    )

    private companion object {
        /**
         * Marks an epoch that spans only one process.
         */
        const val PROCESS_PREFIX = "process:"
    }
}
