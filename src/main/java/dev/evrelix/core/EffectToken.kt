/*
 * Serializable key for one deadline: its cycle, generation and kind.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
data class EffectToken(
    val cycleId: Long,
    val generation: Long,
    val kind: DeadlineKind
)
