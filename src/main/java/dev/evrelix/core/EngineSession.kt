/*
 * Runs the reducer against durable storage and executes the effects it emits through an outbox.
 * accept reduces the input with BreakEngine, merges the new effects into the pending outbox,
 * commits the new state and outbox, then dispatches. Every commit goes through persist, which
 * advances the revision only on success. A failed commit latches the session into an unavailable
 * state, and after that each call returns the state unchanged. Posts move from READY to IN_FLIGHT
 * in a commit before they run, and stay queued until a PostResolved event removes them. Other
 * effects are removed once they have executed.
 */
package dev.evrelix.core

import java.util.concurrent.CancellationException

/**
 * Posts are keyed by their own effectId, so the same request from a later reduction is
 * deduplicated. Other effects include the occurrence, for example "operation:3:1:cancel:abc", so
 * repeats in different revisions stay distinct.
 */
internal fun EngineEffect.identity(occurrence: String): String =
    when (this) {
        is EngineEffect.PostNotification -> request.effectId
        is EngineEffect.CancelNotification -> "operation:$occurrence:cancel:${effectId}"
        is EngineEffect.ScheduleDeadline -> "operation:$occurrence:schedule:${token.cycleId}:${token.generation}:${token.kind}"
        is EngineEffect.CancelDeadline -> "operation:$occurrence:cancel-deadline:${token.cycleId}:${token.generation}:${token.kind}"
        is EngineEffect.SetObservationEnabled -> "operation:$occurrence:observe:$enabled"
    }

class EngineSession private constructor(
    initial: StoredSnapshot,
    private val store: StateStore,
    private val executor: EffectExecutor,
    private var expectedRevision: Long?,
) {
    private var snapshot: StoredSnapshot = initial
    /**
     * Set for the length of accept or dispatchPending, so a second call that overlaps a suspended
     * one fails its check.
     */
    private var busy = false
    /**
     * Once set, it is never cleared in this class.
     */
    private var storageFailed = false

    /**
     * Requires live to be non-null; the !! throws otherwise.
     */
    val state: AppState get() = snapshot.live!!.state
    val storedSnapshot: StoredSnapshot get() = snapshot

    suspend fun accept(input: ReducerInput): AppState {
        check(!busy) { "EngineSession requires one sequential owner" }
        if (storageFailed) return state
        busy = true
        try {
            val reduction = BreakEngine.reduce(state, input)
            // A post whose resolution arrives in this input is removed in any dispatch state.
            val resolvedPosts = input.events.mapNotNull { (it.payload as? EventPayload.PostResolved)?.request }.toSet()
            var outbox = snapshot.live!!.outbox.filterNot {
                val post = it.effect as? EngineEffect.PostNotification
                post != null && post.request in resolvedPosts
            }
            // A null revision, as in a fresh store, gives 0, and revision 4 gives 5. This matches
            // the revision that persist is about to commit.
            val nextRevision = (expectedRevision ?: -1L) + 1L
            // New effects are keyed by revision and position; ones already queued are not added again.
            reduction.effects.forEachIndexed { index, effect ->
                val pending = PendingEffect(effect.identity("$nextRevision:$index"), effect)
                if (outbox.none { it.id == pending.id }) outbox = outbox + pending
            }
            outbox = reconcileReadyPosts(reduction.state, outbox)
            // Effects are dispatched only after the new state and outbox have been committed.
            if (persist(reduction.state, outbox, input.processedAt)) dispatch(input.processedAt)
            return state
        } finally {
            busy = false
        }
    }

    suspend fun dispatchPending(processedAt: TimePoint): AppState {
        check(!busy) { "EngineSession requires one sequential owner" }
        if (storageFailed) return state
        busy = true
        try {
            // Posts left in flight are dropped from the outbox before dispatching again.
            val requeue = snapshot.live!!.outbox.filter {
                // Effects that are not posts and are still IN_FLIGHT are kept, so dispatch's
                // filter runs them again.
                it.dispatchState == DispatchState.IN_FLIGHT && it.effect is EngineEffect.PostNotification
            }
            if (requeue.isNotEmpty()) {
                val ready = snapshot.live!!.outbox.filterNot { it in requeue }
                // The in-flight posts are dropped in one commit of the outbox change.
                val dispatchedState = state
                // On failure, persist has already switched the state to unavailable.
                if (!persist(dispatchedState, ready, processedAt)) return state
            }
            dispatch(processedAt)
            return state
        } finally {
            busy = false
        }
    }

    private suspend fun dispatch(at: TimePoint) {
        val current = state
        val reconciled = reconcileReadyPosts(current, snapshot.live!!.outbox)
        // The reconciled outbox is committed only if it differs from the stored one.
        if (reconciled != snapshot.live!!.outbox && !persist(current, reconciled, at)) return
        snapshot.live!!.outbox.filter {
            it.dispatchState == DispatchState.READY || it.effect !is EngineEffect.PostNotification
        }.forEach { pending ->
            if (storageFailed) return
            // The list being iterated is a copy taken before earlier commits, so each entry is
            // looked up again in the current outbox.
            val live = snapshot.live!!.outbox.firstOrNull { it.id == pending.id } ?: return@forEach
            if (live.dispatchState == DispatchState.IN_FLIGHT && live.effect is EngineEffect.PostNotification) return@forEach
            if (live.dispatchState == DispatchState.READY) {
                val inFlight = snapshot.live!!.outbox.map {
                    if (it.id == pending.id) it.copy(dispatchState = DispatchState.IN_FLIGHT) else it
                }
                // The IN_FLIGHT mark is committed before the executor runs, so storage records the
                // attempt first.
                if (!persist(state, inFlight, at)) return
            }
            // Exceptions from execute are not caught here; they reach the caller after busy is
            // cleared in the finally block.
            executor.execute(pending.effect)
            // Posts stay in the outbox until their resolution arrives; other effects are done once executed.
            if (pending.effect !is EngineEffect.PostNotification) {
                val without = snapshot.live!!.outbox.filterNot { it.id == pending.id }
                if (!persist(state, without, at)) return
            }
        }
    }

    // Drops ready posts that were cancelled or no longer match the state.
    private fun reconcileReadyPosts(next: AppState, outbox: List<PendingEffect>): List<PendingEffect> {
        // Cancels are matched only against CancelNotification effects in the same outbox.
        val cancelled = outbox.mapNotNull { (it.effect as? EngineEffect.CancelNotification)?.effectId }.toSet()
        return outbox.filterNot {
            val post = it.effect as? EngineEffect.PostNotification ?: return@filterNot false
            // Posts already in flight are never dropped here.
            if (it.dispatchState != DispatchState.READY) return@filterNot false
            post.request.effectId in cancelled ||
                when (post.request.kind) {
                    NotificationKind.REMINDER -> next.activeReminder != post.request
                    // A finish post survives if it matches either the current finishPost or the
                    // deferred one.
                    NotificationKind.REST_FINISHED -> next.finishPost != post.request && next.deferredFinishNotification != post.request
                }
        }
    }

    private suspend fun persist(next: AppState, outbox: List<PendingEffect>, at: TimePoint): Boolean {
        val nextRevision = (expectedRevision ?: -1L) + 1L
        // Both views of the candidate carry the same revision.
        val candidate = StoredSnapshot(
            durable = DurableSnapshot.from(next, nextRevision),
            live = LiveSnapshot(nextRevision, next, outbox),
        )
        val commit = try {
            store.commit(expectedRevision, candidate)
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than being recorded as a storage failure.
            throw error
        } catch (_: Exception) {
            StoreCommit.Failed("commit_exception")
        }
        return when (commit) {
            StoreCommit.Committed -> {
                // Revision and snapshot advance only after a successful commit.
                expectedRevision = nextRevision
                snapshot = candidate
                true
            }
            is StoreCommit.Failed -> {
                storageFailed = true
                val failed = state.copy(
                    phase = Phase.Unavailable(UnavailableReason.STORAGE_FAILURE),
                    lastTime = at,
                )
                // The unavailable state is applied in memory only; it is not committed.
                snapshot = snapshot.copy(live = snapshot.live!!.copy(state = failed))
                false
            }
        }
    }

    companion object {
        suspend fun open(
            platform: PlatformKind,
            now: TimePoint,
            store: StateStore,
            executor: EffectExecutor,
            mode: RecoveryMode = RecoveryMode.CRASH_OR_REBOOT,
            gapRest: GapRestProof? = null,
        ): SessionOpen {
            val load = try {
                store.load()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Load errors other than cancellation block the open instead of throwing.
                StoreLoad.Blocked("load_exception")
            }
            return when (load) {
                StoreLoad.Missing -> {
                    val state = AppState.initial(platform, now)
                    // A null expected revision makes the first commit write revision 0.
                    SessionOpen.Opened(EngineSession(
                        StoredSnapshot(durable = DurableSnapshot.from(state, 0), live = LiveSnapshot(0, state)),
                        store,
                        executor,
                        null,
                    ))
                }
                is StoreLoad.Blocked -> SessionOpen.Blocked(load.reason)
                is StoreLoad.Loaded -> {
                    // The recovered snapshot is not stored until the next commit. That commit
                    // expects the loaded revision and writes the one after it.
                    val recovered = StateRecovery.recover(
                        load.snapshot,
                        platform,
                        now,
                        mode,
                        gapRest,
                    )
                    SessionOpen.Opened(EngineSession(recovered.snapshot, store, executor, load.snapshot.revision))
                }
            }
        }
    }
}
