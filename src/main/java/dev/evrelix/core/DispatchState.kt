/*
 * Serializable two-value dispatch status, encoded by its constant names.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
enum class DispatchState {
    READY,
    IN_FLIGHT,
}
