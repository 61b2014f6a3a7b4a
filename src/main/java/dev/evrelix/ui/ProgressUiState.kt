/*
 * Holds progress counts as Longs and earned badges as a Set, so no badge appears twice.
 */
package dev.evrelix.ui

data class ProgressUiState(
    val total: Long,
    val streak: Long,
    val earned: Set<BadgeUiId>
)
