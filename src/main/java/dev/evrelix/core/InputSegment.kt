package dev.evrelix.core

import kotlinx.serialization.Serializable

/** A span within one clock epoch; start never lies after observedUntil. */
@Serializable
public data class InputSegment(val id: String, val start: TimePoint, val observedUntil: TimePoint, val ended: Boolean) {
    init {
        // Epochs must match first; the monotonicMs comparison below only holds within one epoch.
        require(id.isNotBlank() && start.epoch == observedUntil.epoch)
        require(start.monotonicMs <= observedUntil.monotonicMs)
    }
}
