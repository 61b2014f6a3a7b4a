/*
 * Identifies one scheduled alarm by its deadline kind, cycle, generation and epoch, and names the
 * extra keys that carry those fields.
 */
package dev.evrelix.android.continuity

import dev.evrelix.core.DeadlineKind

internal data class AndroidAlarmRequest(
    val kind: DeadlineKind,
    val cycleId: Long,
    val generation: Long,
    val epoch: String,
) {
    companion object {
        const val EXTRA_CYCLE = "cycle"
        const val EXTRA_GENERATION = "generation"
        const val EXTRA_EPOCH = "epoch"

        /**
         * Copies cycle, generation and epoch from the deadline, while the kind is passed in
         * separately.
         */
        fun of(kind: DeadlineKind, deadline: PersistedDeadline) = AndroidAlarmRequest(
            kind = kind,
            cycleId = deadline.cycleId,
            generation = deadline.generation,
            epoch = deadline.epoch,
        )
    }
}
