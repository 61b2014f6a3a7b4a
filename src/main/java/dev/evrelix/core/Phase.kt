package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Core reminder lifecycle phase. */
@Serializable
sealed interface Phase {
    /**
     * Each SerialName is the type tag written into serialized form, so renaming one stops data
     * encoded under the old name from decoding.
     */
    @Serializable @SerialName("off") data object Off : Phase
    @Serializable @SerialName("working") data class Working(val intervalStart: TimePoint, val lastInputAt: TimePoint) : Phase
    @Serializable @SerialName("paused") data class Paused(val resumeAt: TimePoint) : Phase
    @Serializable @SerialName("unavailable") data class Unavailable(val reason: UnavailableReason) : Phase
    @Serializable @SerialName("reminder") data class Reminder(
        val openedAt: TimePoint,
        val lastInputAt: TimePoint,
        val attemptId: Long,
        val notificationId: String,
        @Required val exerciseId: String? = null,
    ) : Phase {
        /**
         * Construction, including decoding, throws IllegalArgumentException unless attemptId is at
         * least 1 and notificationId has a non-whitespace character; for example, attemptId 0
         * fails.
         */
        init { require(attemptId > 0 && notificationId.isNotBlank()) }
    }
    /**
     * bonus is likewise required when decoding, and falls back to false only when built in code.
     */
    @Serializable @SerialName("rest_done") data class RestDone(val startedAt: TimePoint, val finishedAt: TimePoint, @Required val bonus: Boolean = false) : Phase
}
