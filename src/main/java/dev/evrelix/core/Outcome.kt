/*
 * Serializable enum of four possible outcomes, encoded by constant name by default.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
public enum class Outcome {
    SUCCESS,
    MISSED,
    CANCELLED,
    UNKNOWN,
}
