/*
 * Chooses one of three ways to rebuild state from a stored snapshot and returns the result with a
 * flag saying whether it must be revalidated. The previous live state is resumed when the mode,
 * platform, clock epoch and rules version all line up. Otherwise a gap-rest proof may credit the
 * open reminder attempt as a success. Failing that, a fresh initial state is built from durable
 * data, and any open attempt is closed as UNKNOWN. provenGapRest checks a proof against the old
 * reminder phase and the clocks.
 */
package dev.evrelix.core

/** Rebuilds the app state from a stored snapshot when a process starts. */
object StateRecovery {
    fun recover(
        snapshot: StoredSnapshot,
        platform: PlatformKind,
        now: TimePoint,
        mode: RecoveryMode,
        gapRest: GapRestProof? = null
    ): Recovery {
        val old = snapshot.live
        // Monotonic readings are compared only when both times share an epoch, and the old time
        // must not be ahead of now, so a clock reset falls through to the later paths.
        if (
            mode == RecoveryMode.SAME_CONTINUITY &&
            old != null &&
            old.state.platform == platform &&
            old.state.lastTime.epoch == now.epoch &&
            old.state.lastTime.monotonicMs <= now.monotonicMs &&
            old.state.rules.version == 2
        ) {
            // Bumping cycleId and generation marks the resumed state as new, while the old
            // process's events, deadlines and mobile presence are cleared.
            val recovered = old.state.copy(
                lastTime = now,
                cycleId = old.state.cycleId + 1,
                generation = old.state.generation + 1,
                pendingEvents = emptyList(),
                expandedFactIds = emptySet(),
                expectedDeadlines = emptyMap(),
                mobile = MobilePresence()
            )
            val recoveredDurable = DurableSnapshot.from(recovered, snapshot.durable.revision)
            val recoveredLive = LiveSnapshot(
                durableRevision = recoveredDurable.revision,
                state = recovered,
                // Notification effects keep their dispatch state; every other pending
                // effect is made ready to dispatch again.
                outbox = old.outbox.map { pending ->
                    if (pending.effect is EngineEffect.PostNotification) {
                        pending
                    } else {
                        pending.copy(dispatchState = DispatchState.READY)
                    }
                }
            )
            // This path never asks for revalidation.
            return Recovery(
                snapshot = StoredSnapshot(
                    durable = recoveredDurable,
                    live = recoveredLive
                ),
                needsRevalidation = false
            )
        }
        val durable = snapshot.durable
        val oldRulesVersion = old?.state?.rules?.version
        // This path needs a previous live state, enabled intent and a proof, and it excludes any
        // rules version other than 2. A null from provenGapRest falls through to the fresh-state
        // path.
        if (
            (oldRulesVersion == null || oldRulesVersion == 2) &&
            durable.enabledIntent &&
            old != null &&
            gapRest != null
        ) {
            // Only a proof for the still-unsettled reminder attempt counts. It is scored as a
            // success, and newBadges is the change succeeded() made to the badge count.
            provenGapRest(old.state, now, gapRest)?.let { gap ->
                val durableState = AppState.initial(
                    platform = platform,
                    at = now,
                    enabled = durable.enabledIntent
                ).copy(
                    savedSettings = durable.settings,
                    activeSettings = old.state.activeSettings,
                    progress = durable.progress,
                    exerciseIndex = durable.exerciseIndex,
                    nextAttemptId = durable.nextAttemptId,
                    lastSettledAttemptId = durable.lastSettledAttemptId
                )
                // Success is scored on the durable progress, not on the old live progress.
                val gained = durableState.progress.succeeded()
                // cycleId is kept while generation advances. The proven attempt becomes the last
                // settled one, so it cannot be credited again.
                val recoveredState = durableState.copy(
                    phase = Phase.RestDone(gap.startedAt, gap.finishedAt, bonus = true),
                    lastResult = AttemptResult(
                        attemptId = gap.attemptId,
                        outcome = Outcome.SUCCESS,
                        startedAt = gap.startedAt,
                        logicalFinishedAt = gap.finishedAt,
                        processedAt = now,
                        newBadges = gained.badges - durableState.progress.badges,
                        bonus = true
                    ),
                    progress = gained,
                    lastSettledAttemptId = gap.attemptId,
                    cycleId = old.state.cycleId,
                    generation = old.state.generation + 1,
                    lastTime = now
                )
                val recoveredSnapshot = DurableSnapshot.from(recoveredState, durable.revision)
                // This path is always flagged for revalidation.
                return Recovery(
                    snapshot = StoredSnapshot(
                        durable = recoveredSnapshot,
                        live = LiveSnapshot(durableRevision = recoveredSnapshot.revision, state = recoveredState)
                    ),
                    needsRevalidation = true
                )
            }
        }
        // Missing or incompatible live state is never promoted into new enforcement.
        // Durable user intent survives, but durable progress does not disappear either.
        var recovered = AppState.initial(
            platform = platform,
            at = now,
            enabled = durable.enabledIntent
        ).copy(
            savedSettings = durable.settings,
            activeSettings = durable.settings,
            progress = durable.progress,
            exerciseIndex = durable.exerciseIndex,
            nextAttemptId = durable.nextAttemptId,
            lastSettledAttemptId = durable.lastSettledAttemptId
        )
        // Example: with lastSettledAttemptId 4, an old Reminder for attempt 5 is recorded as
        // UNKNOWN and settled. A Reminder for attempt 4, or any phase that is not a reminder,
        // leaves the state as built. DURABLE_ONLY_RESTORE skips this step.
        if (mode != RecoveryMode.DURABLE_ONLY_RESTORE && old != null) {
            old.state.phase.let { oldPhase ->
                val activePhase = oldPhase as? Phase.Reminder
                activePhase?.attemptId?.takeIf { id ->
                id > recovered.lastSettledAttemptId
            }?.let { attemptId ->
                recovered = recovered.copy(
                    lastResult = AttemptResult(
                        attemptId = attemptId,
                        outcome = Outcome.UNKNOWN,
                        startedAt = null,
                        logicalFinishedAt = now,
                        processedAt = now
                    ),
                    lastSettledAttemptId = attemptId
                )
            }
            }
        }
        // When the intent is enabled and the live state uses any other rules version, the state is
        // shown as unavailable instead of being enforced.
        if (
            (oldRulesVersion != null && oldRulesVersion != 2) &&
            durable.enabledIntent
        ) {
            recovered = recovered.copy(
                phase = Phase.Unavailable(UnavailableReason.UNSUPPORTED_POLICY)
            )
        }
        val durableRecovered = DurableSnapshot.from(recovered, durable.revision)
        // Revalidation is requested exactly when the durable intent is enabled.
        return Recovery(
            snapshot = StoredSnapshot(
                durable = durableRecovered,
                live = LiveSnapshot(durableRevision = durableRecovered.revision, state = recovered)
            ),
            needsRevalidation = durable.enabledIntent
        )
    }

    /**
     * Returns the rest window only under three conditions. The old reminder must be the proof's
     * unsettled attempt. At least attemptMs must have passed from lastInputAt to the last recorded
     * time. The rest end must fall between that time and now.
     */
    private fun provenGapRest(
        state: AppState,
        now: TimePoint,
        proof: GapRestProof
    ): GapRest? {
        val active = state.phase as? Phase.Reminder ?: return null
        if (active.attemptId != proof.attemptId || proof.attemptId <= state.lastSettledAttemptId) return null
        val settings = state.activeSettings
        val lastInput = active.lastInputAt
        val oldExercise = state.lastTime.monotonicMs - lastInput.monotonicMs
        if (oldExercise < settings.attemptMs) return null
        // Example: a last input at monotonic 1,000 with restMs 60,000 finishes at 61,000. With an
        // old lastTime of 40,000 and now at 70,000 in the same epoch, the proof holds; with now at
        // 50,000 it returns null.
        val finished = lastInput.plusMillis(settings.restMs)
        if (
            finished.epoch != now.epoch ||
            finished.monotonicMs < state.lastTime.monotonicMs ||
            finished.monotonicMs > now.monotonicMs
        ) return null
        return GapRest(proof.attemptId, lastInput, finished)
    }

    private data class GapRest(
        val attemptId: Long,
        val startedAt: TimePoint,
        val finishedAt: TimePoint
    )
}
