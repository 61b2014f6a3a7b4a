/*
 * Defines the closed set of events the core accepts, from singleton control signals to
 * data-carrying observations and results. Each case has a short serial name that
 * kotlinx.serialization writes as the type discriminator when encoding through the interface.
 */
package dev.evrelix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Events, serialized polymorphically by their serial names. */
@Serializable
sealed interface EventPayload {

    @Serializable
    @SerialName("enable")
    data object Enable : EventPayload

    @Serializable
    @SerialName("disable")
    data object Disable : EventPayload

    /**
     * Encoded as "exit" even though the Kotlin name is ExplicitExit.
     */
    @Serializable
    @SerialName("exit")
    data object ExplicitExit : EventPayload

    @Serializable
    @SerialName("pause")
    data object Pause : EventPayload

    @Serializable
    @SerialName("recover")
    data object Recover : EventPayload

    /**
     * Activity and call state travel together in one event, so each is encoded alongside the
     * other.
     */
    @Serializable
    @SerialName("android")
    data class AndroidObservation(
        val activity: AndroidActivity,
        val callState: CallState,
    ) : EventPayload

    @Serializable
    @SerialName("desktop")
    data class DesktopActivity(val summary: DesktopActivitySummary) : EventPayload

    @Serializable
    @SerialName("sleep")
    data object DesktopSleepStarted : EventPayload

    @Serializable
    @SerialName("wake")
    data object DesktopWoke : EventPayload

    @Serializable
    @SerialName("lost")
    data class ObservationLost(val reason: UnavailableReason) : EventPayload

    /** The deadline belonging to [token] has been reached. */
    @Serializable
    @SerialName("deadline")
    data class DeadlineReached(val token: EffectToken) : EventPayload

    /** Result of a post [request]. */
    @Serializable
    @SerialName("post_resolution")
    data class PostResolved(
        val request: PostRequest,
        val outcome: PostOutcome,
    ) : EventPayload

    /**
     * Carries a complete TimingSettings value.
     */
    @Serializable
    @SerialName("settings")
    data class SaveSettings(val settings: TimingSettings) : EventPayload
}
