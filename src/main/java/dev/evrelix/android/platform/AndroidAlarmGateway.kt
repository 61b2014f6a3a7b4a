/*
 * Abstracts scheduling and cancelling one wakeup alarm per deadline kind, plus a check on whether
 * exact timing is allowed.
 */
package dev.evrelix.android.platform

import dev.evrelix.core.DeadlineKind

interface AndroidAlarmGateway {
    fun exactAvailable(): Boolean

    fun set(
        kind: DeadlineKind,
        cycleId: Long,
        generation: Long,
        epoch: String,
        atMonotonicMs: Long,
        exact: Boolean
    ): Boolean

    fun cancel(kind: DeadlineKind)
}
