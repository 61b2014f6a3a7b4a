package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Decoding fails when outbox is absent from the input, even though it defaults to empty.
 */
@Serializable
data class LiveSnapshot(
    val durableRevision: Long,
    val state: AppState,
    @Required val outbox: List<PendingEffect> = emptyList(),
) {
    init {
        require(durableRevision >= 0)
        // Every pending effect in the outbox must have a distinct id.
        require(outbox.map { it.id }.distinct().size == outbox.size)
    }
}
