package dev.evrelix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An instruction emitted by the engine for the host to interpret.
 */
@Serializable
public sealed interface EngineEffect {

    /** Ask the host to schedule a deadline at `at`. */
    @Serializable
    @SerialName("schedule")
    public data class ScheduleDeadline(
        val token: EffectToken,
        val at: TimePoint,
    ) : EngineEffect

    /** Ask the host to cancel a previously-scheduled deadline. */
    @Serializable
    @SerialName("cancel_deadline")
    public data class CancelDeadline(val token: EffectToken) : EngineEffect

    /** Ask the host to post a notification. */
    @Serializable
    @SerialName("post")
    public data class PostNotification(val request: PostRequest) : EngineEffect

    /** Ask the host to cancel a posted notification by id. */
    @Serializable
    @SerialName("cancel_notification")
    public data class CancelNotification(
        val notificationId: String,
        val effectId: String,
    ) : EngineEffect

    /**
     * Ask the host to enable or disable observation.
     * `enabled = true` when observation should run; `enabled = false`
     * when it should stop.
     */
    @Serializable
    @SerialName("observation")
    public data class SetObservationEnabled(
        val enabled: Boolean,
    ) : EngineEffect
}
