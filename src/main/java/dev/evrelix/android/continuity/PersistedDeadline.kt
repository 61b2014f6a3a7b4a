/*
 * Deadline record stored by AndroidPendingAlarm; identity joins kind, cycleId and generation, such
 * as "<kind>:4:2", omitting epoch and times.
 */
package dev.evrelix.android.continuity

import dev.evrelix.core.DeadlineKind

data class PersistedDeadline(
    val kind: DeadlineKind,
    val cycleId: Long,
    val generation: Long,
    val epoch: String,
    val atMonotonicMs: Long,
    val atUtcMs: Long,
    val exact: Boolean = false,
) {
    val identity: String get() = "${kind.name}:$cycleId:$generation"
}
