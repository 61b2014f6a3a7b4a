package dev.evrelix.core

import kotlinx.serialization.Serializable

/** Call states as tracked by the app. */
@Serializable
enum class CallState {
    /**
     * Serialized by name, so renaming a constant breaks stored values.
     */
    INITIALIZING,
    IDLE_VERIFIED,
    ACTIVE_VERIFIED,
    UNAVAILABLE,
    NO_TELEPHONY_VERIFIED,
    RINGING,
    INCOMING_ACTIVE,
    OUTGOING_ACTIVE,
}
