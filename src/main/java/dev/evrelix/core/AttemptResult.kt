/*
 * Serializable attempt outcome with timing, where startedAt may be null; @Required makes newBadges
 * and bonus mandatory when decoding despite their defaults.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class AttemptResult(
  val attemptId: Long,
  val outcome: Outcome,
  val startedAt: TimePoint?,
  val logicalFinishedAt: TimePoint,
  val processedAt: TimePoint,
  @Required val newBadges: Set<BadgeId> = emptySet(),
  @Required val bonus: Boolean = false,
)
