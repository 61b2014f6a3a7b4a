/*
 * Holds serializable timing rules in milliseconds, checked on construction so that bad decoded
 * values throw.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class Rules(
    @Required val version: Int = RULES_VERSION,
    @Required val preparationMs: Long = 30_000,
    @Required val activityWindowMs: Long = 3_000,
    @Required val manualPauseMs: Long = 30 * 60_000,
    val callGraceMs: Long = 30_000,
) {
    /**
     * A failed require throws IllegalArgumentException; preparationMs may be zero, while every
     * other duration must be positive.
     */
    init {
        require(version > 0 && preparationMs >= 0)
        require(activityWindowMs > 0 && manualPauseMs > 0)
        require(callGraceMs > 0)
    }

    companion object {
        const val RULES_VERSION: Int = 2
    }
}
