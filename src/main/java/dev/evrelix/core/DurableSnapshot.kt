/*
 * Holds the app state that is saved and restored with kotlinx serialization; it is built from
 * AppState through from, and every instance is checked when it is made.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class DurableSnapshot(
    @Required val schemaVersion: Int = 1,
    @Required val revision: Long = 0,
    @Required val settings: TimingSettings = TimingSettings(),
    @Required val progress: Progress = Progress(),
    @Required val enabledIntent: Boolean = true,
    @Required val exerciseIndex: Int = 0,
    @Required val nextAttemptId: Long = 1,
    @Required val lastSettledAttemptId: Long = 0
) {
    init {
        require(schemaVersion == 1)
        require(revision >= 0)
        require(exerciseIndex in 0..3)
        require(nextAttemptId > 0)
        // These checks also run on decoding and throw IllegalArgumentException on failure; for
        // example, nextAttemptId 5 allows lastSettledAttemptId 0 to 4.
        require(lastSettledAttemptId in 0 until nextAttemptId)
    }

    companion object {
        /**
         * Settings come from savedSettings, and schemaVersion stays at its default of 1.
         */
        fun from(state: AppState, revision: Long) = DurableSnapshot(
            revision = revision,
            settings = state.savedSettings,
            progress = state.progress,
            enabledIntent = state.enabledIntent,
            exerciseIndex = state.exerciseIndex,
            nextAttemptId = state.nextAttemptId,
            lastSettledAttemptId = state.lastSettledAttemptId
        )
    }
}
