/*
 * Decides whether the live reminder attempt can be settled as rest taken during a gap. It returns
 * a proof naming that attempt only when the epoch, the persisted REST deadline, the screen
 * evidence and the elapsed time all agree.
 */
package dev.evrelix.android.continuity

import dev.evrelix.core.DeadlineKind
import dev.evrelix.core.GapRestProof
import dev.evrelix.core.Phase
import dev.evrelix.core.StoredSnapshot

internal object AndroidGapRestEvidence {
    fun evaluate(
        snapshot: StoredSnapshot,
        epoch: AndroidEpoch,
        quiet: AndroidScreenEvidence,
        screenQuietNow: Boolean,
        restDeadline: PersistedDeadline?,
    ): GapRestProof? {
        if (epoch !is AndroidEpoch.Established) return null
        val live = snapshot.live ?: return null
        val state = live.state
        if (state.lastTime.epoch != epoch.value || quiet.epoch != epoch.value) return null
        val reminder = state.phase as? Phase.Reminder ?: return null
        if (reminder.attemptId <= state.lastSettledAttemptId) return null
        val durable = restDeadline ?: return null
        if (durable.kind != DeadlineKind.REST || durable.epoch != epoch.value) return null
        if (durable.cycleId != state.cycleId) return null
        val expected = state.expectedDeadlines[DeadlineKind.REST] ?: return null
        if (expected.token.generation != durable.generation) return null
        if (expected.at.monotonicMs != durable.atMonotonicMs) return null
        // The stored deadline must fall exactly restMs after the reminder's last input; for
        // example, last input at 60000 with restMs 30000 needs 90000.
        if (durable.atMonotonicMs != reminder.lastInputAt.monotonicMs + state.activeSettings.restMs) return null
        // The screen must have gone quiet no later than the snapshot's last time and must not have
        // been present since the reminder opened.
        val quietSince = quiet.quietSinceMonotonicMs ?: return null
        if (quietSince > state.lastTime.monotonicMs) return null
        val lastPresent = quiet.lastPresentMonotonicMs
        if (lastPresent != null && lastPresent >= reminder.openedAt.monotonicMs) return null
        if (!screenQuietNow) return null
        // At least attemptMs must separate the last input from the snapshot's last time.
        if (state.lastTime.monotonicMs - reminder.lastInputAt.monotonicMs < state.activeSettings.attemptMs) return null
        return GapRestProof(reminder.attemptId)
    }
}
