/*
 * Defines a serializable badge key that accepts only thresholds listed for its line, and derives
 * every valid badge from the two lists.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

// A badge is identified by its line and one of that line's thresholds.

@Serializable
data class BadgeId(
    val line: BadgeLine,
    val threshold: Int,
) {
    init {
        val ok = when (line) {
            BadgeLine.TOTAL -> threshold in TOTAL_THRESHOLDS
            BadgeLine.STREAK -> threshold in STREAK_THRESHOLDS
        }
        // Throws IllegalArgumentException for unlisted pairs; BadgeId(STREAK, 1) fails because 1
        // is only a TOTAL threshold.
        require(ok)
    }

    companion object {
        val TOTAL_THRESHOLDS: List<Int> = listOf(1, 5, 15, 100)
        val STREAK_THRESHOLDS: List<Int> = listOf(5, 15, 30)

        /**
         * Rebuilt on each access: 4 TOTAL plus 3 STREAK gives 7 badges.
         */
        val ALL: Set<BadgeId>
            get() = TOTAL_THRESHOLDS.map { BadgeId(BadgeLine.TOTAL, it) }.toSet() +
                STREAK_THRESHOLDS.map { BadgeId(BadgeLine.STREAK, it) }
    }
}
