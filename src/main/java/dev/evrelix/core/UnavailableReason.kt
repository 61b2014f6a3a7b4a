/*
 * A serializable enum of ten reasons for being unavailable, covering startup, observation, clock,
 * input, notification, storage, policy and evidence cases.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
enum class UnavailableReason {
    INITIALIZING, OBSERVATION_LOST, AMBIGUOUS_RETURN, CLOCK_DISCONTINUITY,
    INCOMPLETE_INPUT, NOTIFICATION_UNCERTAIN, NOTIFICATION_FAILED,
    STORAGE_FAILURE, UNSUPPORTED_POLICY, EVIDENCE_VIOLATION,
}
