package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Data class equality compares id, effect and dispatchState together, not id alone.
 */
@Serializable
public data class PendingEffect(
    val id: String,
    val effect: EngineEffect,
    // Always written and must be present when decoding, despite the default.
    @Required
    val dispatchState: DispatchState = DispatchState.READY,
)
