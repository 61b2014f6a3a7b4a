package dev.evrelix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An event payload with no fields, whose single instance serializes under the name input_pulse.
 */
@Serializable @SerialName("input_pulse") public data object InputPulse : EventPayload
