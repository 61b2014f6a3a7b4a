/*
 * Carries one reduction step's input: the processing time, with events and evidence defaulting to
 * empty.
 */
package dev.evrelix.core

data class ReducerInput(
    val processedAt: TimePoint,
    val events: List<EngineEvent> = emptyList(),
    val evidence: List<SourceEvidence> = emptyList(),
)
