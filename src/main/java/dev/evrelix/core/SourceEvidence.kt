/*
 * Serializable evidence about one source's registration generation, completeness bound and health;
 * decoding requires health in the input even though it has a default.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class SourceEvidence(
    val source: SourceKind,
    val registrationGeneration: Long,
    val completeBefore: TimePoint,
    @Required val health: SourceHealth = SourceHealth.HEALTHY,
) {
    init {
        // A negative generation throws IllegalArgumentException on construction or decoding; zero
        // is the lowest allowed value.
        require(registrationGeneration >= 0L)
    }
}
