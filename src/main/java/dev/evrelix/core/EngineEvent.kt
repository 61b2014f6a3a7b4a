/*
 * A serializable engine event carrying an id, a time and a payload, with optional source metadata.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class EngineEvent(
    val eventId: String,
    val at: TimePoint,
    val payload: EventPayload,
    @Required val source: SourceKind? = null,
    @Required val registrationGeneration: Long? = null,
    @Required val causalOrder: Long? = null
) {
    init {
        require(eventId.isNotBlank())
        // source and registrationGeneration must both be set or both be null.
        require((source == null) == (registrationGeneration == null))
    }
}
