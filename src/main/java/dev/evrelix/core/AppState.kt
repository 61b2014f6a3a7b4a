/*
 * Holds the whole engine state as one immutable, serializable value, with the saved and active
 * settings, progress, attempt counters, evidence, pending events, deadlines and reminder posts.
 * The init block rejects any instance whose counters are out of range or whose timed phase is
 * anchored in another clock epoch than lastTime. The companion builds the starting state.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class AppState(
    val platform: PlatformKind,
    val phase: Phase,
    @Required
    val savedSettings: TimingSettings = TimingSettings(),
    @Required
    val activeSettings: TimingSettings = savedSettings,
    @Required
    val rules: Rules = Rules(),
    @Required
    val progress: Progress = Progress(),
    @Required
    val lastResult: AttemptResult? = null,
    val lastTime: TimePoint,
    @Required
    val cycleId: Long = 0,
    @Required
    val generation: Long = 0,
    @Required
    val exerciseIndex: Int = 0,
    @Required
    val nextAttemptId: Long = 1L,
    @Required
    val lastSettledAttemptId: Long = 0L,
    @Required
    val enabledIntent: Boolean = true,
    @Required
    val evidence: Map<SourceKind, SourceEvidence> = emptyMap(),
    @Required
    val pendingEvents: List<EngineEvent> = emptyList(),
    @Required
    val seenEventIds: Set<String> = emptySet(),
    @Required
    val expandedFactIds: Set<String> = emptySet(),
    @Required
    val activeInputSegments: Set<String> = emptySet(),
    @Required
    val activeReminder: PostRequest? = null,
    @Required
    val expectedDeadlines: Map<DeadlineKind, EngineEffect.ScheduleDeadline> = emptyMap(),
    @Required
    val sleepingSince: TimePoint? = null,
    @Required
    val deferredFinishNotification: PostRequest? = null,
    @Required
    val finishPost: PostRequest? = null,
    @Required
    val deliveryUnavailable: Boolean = false,
    val mobile: MobilePresence = MobilePresence(),
) {
    init {
        // exerciseIndex allows only the four values 0 to 3.
        require(cycleId >= 0 && generation >= 0 && exerciseIndex in 0..3)
        // Attempt ids must be ordered as 0 <= lastSettledAttemptId < nextAttemptId. The defaults 0
        // and 1 pass, but lastSettledAttemptId = 1 with nextAttemptId = 1 fails.
        require(nextAttemptId > 0 && 0L <= lastSettledAttemptId && lastSettledAttemptId < nextAttemptId)
        // Timed phases must be anchored in the same clock epoch as lastTime.
        val anchorValid = when (val current = phase) {
            is Phase.Working ->
                current.intervalStart.epoch == lastTime.epoch &&
                    current.lastInputAt.monotonicMs >= current.intervalStart.monotonicMs
            is Phase.Reminder -> current.openedAt.epoch == lastTime.epoch &&
                current.lastInputAt.epoch == lastTime.epoch
            is Phase.RestDone ->
                current.startedAt.epoch == lastTime.epoch &&
                    current.finishedAt.monotonicMs >= current.startedAt.monotonicMs
            is Phase.Paused -> current.resumeAt.epoch == lastTime.epoch
            else -> true
        }
        // A failed check throws IllegalArgumentException, so both copy and decoding reject the bad
        // state.
        require(anchorValid)
    }

    companion object {
        /**
         * Apart from phase, lastTime and enabledIntent, every field keeps its default. Neither
         * start phase is a timed phase, so the anchor check passes.
         */
        fun initial(platform: PlatformKind, at: TimePoint, enabled: Boolean = true): AppState = AppState(
            platform = platform,
            phase = if (enabled) {
                Phase.Unavailable(UnavailableReason.INITIALIZING)
            } else {
                Phase.Off
            },
            lastTime = at,
            enabledIntent = enabled,
        )
    }
}
