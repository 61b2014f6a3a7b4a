/*
 * Reduces one batch of input against an AppState snapshot into a new state plus a list of engine
 * effects. execute first checks clock continuity and the rules version. It then merges source
 * evidence and ingests events, which means dropping duplicates and stale events and expanding
 * desktop summaries into per-fact events. Next it drains queued events interleaved with phase
 * deadlines up to the evidence frontier, and finally reconciles scheduled deadlines. Every helper
 * replaces the single state var by copying and appends to effects, so later steps read what
 * earlier ones wrote and the order inside execute matters. Any inconsistency goes through lose,
 * which switches to Unavailable and clears reminder and presence data.
 */
package dev.evrelix.core

/**
 * state and effects are instance fields that execute updates in place, so calling execute twice on
 * one instance continues from the first result and appends to the same effects list.
 */
internal class Run(initial: AppState, private val input: ReducerInput) {
    /**
     * Replaced wholesale through copy by every helper; any read after a helper call sees that
     * helper's update.
     */
    private var state = initial
    /**
     * Effects are appended in the order decisions are made, e.g. a CancelNotification from settle
     * precedes the SetObservationEnabled added by stop or lose.
     */
    private val effects = mutableListOf<EngineEffect>()
    /**
     * Processing time of the batch: the upper bound for event times and evidence, and the fallback
     * instant lose uses when a given time cannot be trusted.
     */
    private val processed: TimePoint get() = input.processedAt
    /**
     * A getter rather than a copy, so once startWorking copies savedSettings into activeSettings,
     * every later deadline computation in the same run uses the new values.
     */
    private val settings: TimingSettings get() = state.activeSettings

    fun execute(): Reduction {
        // A change of epoch, or a monotonic reading below lastTime, makes every stored time
        // incomparable, so the run stops before reading any evidence or event.
        if (processed.epoch != state.lastTime.epoch || processed.monotonicMs < state.lastTime.monotonicMs) {
            lose(UnavailableReason.CLOCK_DISCONTINUITY, processed)
            return Reduction(state, effects)
        }
        // Only rules version 2 is evaluated; a state that is Off skips this check and continues
        // normally.
        if (state.rules.version != 2 && state.phase != Phase.Off) {
            lose(UnavailableReason.UNSUPPORTED_POLICY, processed)
            return Reduction(state, effects)
        }
        // Evidence goes first so stale() compares events against the newest registration
        // generations and frontier() sees the updated coverage.
        acceptEvidence()
        input.events.forEach(::ingest)
        drain()
        // Runs after drain so the scheduled deadlines match the final phase and cycle.
        synchronizeDeadlines()
        return Reduction(state, effects.toList())
    }

    /**
     * Desktop requires INPUT and LIFECYCLE, any other platform ACTIVITY, CALLS and LIFECYCLE; only
     * these sources gate health and the frontier.
     */
    private fun requiredSources(): Set<SourceKind> =
        if (state.platform == PlatformKind.DESKTOP) setOf(SourceKind.INPUT, SourceKind.LIFECYCLE)
        else setOf(SourceKind.ACTIVITY, SourceKind.CALLS, SourceKind.LIFECYCLE)

    private fun inactive() = state.phase == Phase.Off || state.phase is Phase.Paused || state.phase is Phase.Unavailable

    /**
     * Coverage entries are checked one by one; a lose on one entry does not stop the remaining
     * entries from being examined.
     */
    private fun acceptEvidence() = input.evidence.forEach { coverage ->
        val previous = state.evidence[coverage.source]
        // Coverage from an older registration than the stored one is ignored outright.
        if (previous != null && coverage.registrationGeneration < previous.registrationGeneration) return@forEach
        if (coverage.completeBefore.epoch != state.lastTime.epoch) {
            lose(UnavailableReason.CLOCK_DISCONTINUITY, processed)
            return@forEach
        }
        // Coverage may run at most 1 ms past the processing time: with processed at 1000,
        // completeBefore 1001 is accepted and 1002 is rejected.
        if (coverage.completeBefore.monotonicMs > processed.monotonicMs &&
            coverage.completeBefore.monotonicMs - processed.monotonicMs > 1L) {
            lose(UnavailableReason.EVIDENCE_VIOLATION, processed)
            return@forEach
        }
        // A newer registration means observation restarted, so an active engine loses its state,
        // yet the new coverage is still stored below.
        if (previous != null && coverage.registrationGeneration > previous.registrationGeneration && !inactive()) {
            lose(UnavailableReason.OBSERVATION_LOST, processed)
        }
        // Within the same registration, coverage that moves backwards is ignored so the frontier
        // never retreats.
        if (previous != null && coverage.registrationGeneration == previous.registrationGeneration &&
            coverage.completeBefore.monotonicMs < previous.completeBefore.monotonicMs) return@forEach
        state = state.copy(evidence = state.evidence + (coverage.source to coverage))
        // Only required sources can force unavailability, and only while the engine is active.
        if (coverage.source in requiredSources() && coverage.health != SourceHealth.HEALTHY && !inactive()) {
            lose(UnavailableReason.OBSERVATION_LOST, processed)
        }
    }

    /**
     * Also requires the coverage epoch to match lastTime, so coverage from another epoch counts as
     * unhealthy.
     */
    private fun sourceHealthy() = requiredSources().all { source ->
        val coverage = state.evidence[source]
        coverage != null && coverage.health == SourceHealth.HEALTHY &&
            coverage.completeBefore.epoch == state.lastTime.epoch
    }

    // Last instant for which every required source has delivered complete evidence.
    private fun frontier(): Long? {
        if (!sourceHealthy()) return null
        // completeBefore is exclusive, hence the minus one: with INPUT complete before 5000 and
        // LIFECYCLE before 4200, the frontier is 4199.
        return requiredSources().minOf { state.evidence.getValue(it).completeBefore.monotonicMs } - 1L
    }

    private fun stale(event: EngineEvent): Boolean {
        // An event from a source must carry the registration generation currently stored for that
        // source, and it must be in lastTime's epoch.
        if (event.source != null && event.registrationGeneration != state.evidence[event.source]?.registrationGeneration) return true
        if (event.source != null && event.at.epoch != state.lastTime.epoch) return true
        val payload = event.payload
        // Only the token currently expected for a deadline kind is honoured, so timers that
        // synchronizeDeadlines replaced or cancelled are dropped.
        if (payload is EventPayload.DeadlineReached &&
            state.expectedDeadlines[payload.token.kind]?.token != payload.token) return true
        // Post results matter only for the live reminder, the pending finish post or the deferred
        // finish notification.
        if (payload is EventPayload.PostResolved && payload.request != state.activeReminder &&
            payload.request != state.finishPost && payload.request != state.deferredFinishNotification) return true
        return false
    }

    private fun ingest(event: EngineEvent) {
        // Stale events return before their id is recorded; accepted ids are recorded before
        // validation, so a rejected event is not reconsidered if it arrives again.
        if (stale(event) || event.eventId in state.seenEventIds) return
        state = state.copy(seenEventIds = (state.seenEventIds + event.eventId).takeLastSet(4096))
        if (event.at.monotonicMs > processed.monotonicMs) {
            lose(UnavailableReason.EVIDENCE_VIOLATION, processed)
            return
        }
        if (event.at.epoch != state.lastTime.epoch) {
            lose(UnavailableReason.CLOCK_DISCONTINUITY, processed)
            return
        }
        val payload = event.payload
        // Intent is cleared at ingest, before the stop itself is drained, so the intent is already
        // off while the event waits in the queue.
        if (payload == EventPayload.Disable || payload == EventPayload.ExplicitExit) {
            state = state.copy(enabledIntent = false)
        }
        // SaveSettings and PostResolved take effect immediately without waiting for the frontier,
        // desktop summaries are split into facts, and everything else is queued.
        when (payload) {
            is EventPayload.SaveSettings -> state = state.copy(savedSettings = payload.settings)
            is EventPayload.PostResolved -> resolvePost(payload)
            is EventPayload.DesktopActivity -> {
                // A partial summary cannot be replayed reliably, so the engine becomes unavailable
                // at the summary's time.
                if (!payload.summary.complete) {
                    lose(UnavailableReason.INCOMPLETE_INPUT, event.at)
                    return
                }
                expand(event, payload.summary)
            }
            else -> {
                // Queued events must not be earlier than lastTime; the two immediate payloads
                // above are exempt from this check.
                if (event.at.monotonicMs < state.lastTime.monotonicMs) {
                    lose(UnavailableReason.EVIDENCE_VIOLATION, event.at)
                    return
                }
                enqueue(event)
            }
        }
    }

    /**
     * Presses become InputPulse facts keyed by their index. Each motion or hold segment yields a
     * start fact, a touch at observedUntil, and an end fact once it has ended.
     */
    private fun expand(parent: EngineEvent, summary: DesktopActivitySummary) {
        summary.presses.forEachIndexed { index, point ->
            enqueueFact(parent, "press:$index", point, InputPulse)
        }
        fun segments(kind: String, values: List<InputSegment>) = values.forEach { segment ->
            enqueueFact(parent, "$kind:${segment.id}:start", segment.start, SegmentStart("$kind:${segment.id}"), true)
            enqueueFact(parent, "$kind:${segment.id}:touch", segment.observedUntil, InputPulse)
            if (segment.ended) enqueueFact(parent, "$kind:${segment.id}:end",
                segment.observedUntil, SegmentEnd("$kind:${segment.id}"), true)
        }
        segments("motion", summary.motionSegments)
        segments("hold", summary.holdSegments)
    }

    private fun enqueueFact(parent: EngineEvent, suffix: String, at: TimePoint, payload: EventPayload, stableId: Boolean = false) {
        // stableId chooses between a token built from the source and generation and one built from
        // the parent event id.
        val token = if (stableId) "${parent.source}:${parent.registrationGeneration}" else "${parent.eventId}"
        val id = "$token:$suffix"
        // Facts already expanded are skipped; the id is recorded before the time check, so a
        // rejected fact is never retried.
        if (id in state.expandedFactIds) return
        state = state.copy(expandedFactIds = (state.expandedFactIds + id).takeLastSet(8192))
        // A fact must lie in lastTime's epoch, between lastTime and the processing time inclusive.
        if (at.epoch != state.lastTime.epoch || at.monotonicMs < state.lastTime.monotonicMs ||
            at.monotonicMs > processed.monotonicMs) {
            lose(UnavailableReason.EVIDENCE_VIOLATION, at)
            return
        }
        // Derived events inherit the parent's source, generation and causal order, so stale() and
        // the drain ordering treat them like the parent.
        enqueue(EngineEvent(id, at, payload, parent.source, parent.registrationGeneration, parent.causalOrder))
    }

    private fun enqueue(event: EngineEvent) {
        // Deduplicates by event id; the first queued copy wins.
        if (state.pendingEvents.none { it.eventId == event.eventId }) {
            state = state.copy(pendingEvents = state.pendingEvents + event)
        }
    }

    // Interleaves pending events with phase deadlines in time order until nothing more can progress.
    private fun drain() {
        // Each pass performs at most one step and restarts; the only normal exit is the return at
        // the end, so 99,999 productive passes end in the error below.
        repeat(99_999) {
            // Deadlines already due at lastTime are settled before any new event is considered.
            if (catchUp()) return@repeat
            // Order is time, then causal order with missing values last, then payload priority,
            // then id, so the choice is deterministic.
            val nextEvent = state.pendingEvents
                .sortedWith(compareBy<EngineEvent> { it.at.monotonicMs }
                    .thenBy { it.causalOrder ?: Long.MAX_VALUE }
                    .thenBy { priority(it.payload) }
                    .thenBy { it.eventId })
                .firstOrNull()
            // While inactive, activity events are dropped instead of blocking the queue.
            if (nextEvent != null && irrelevantInCurrentPhase(nextEvent.payload)) {
                state = state.copy(pendingEvents = state.pendingEvents.filter { it.eventId != nextEvent.eventId })
                return@repeat
            }
            val nextBoundary = nextBoundary()
            val frontier = frontier()
            val processable = nextEvent?.takeIf { canProcess(it, frontier) }
            // A deadline fires first when it lies within the frontier and no later than the
            // processable event; a tie goes to the deadline, e.g. WORK at 60000 runs before an
            // input at 60000.
            if ((nextBoundary != null && frontier != null && nextBoundary.second.monotonicMs <= frontier) &&
                (processable == null || nextBoundary.second.monotonicMs <= processable.at.monotonicMs)) {
                advanceBoundary(nextBoundary.first, nextBoundary.second)
                return@repeat
            }
            if (processable != null) {
                state = state.copy(pendingEvents = state.pendingEvents.filter { it.eventId != processable.eventId })
                // lose can reset lastTime to a later point while the event was queued, so the time
                // is checked again here.
                if (processable.at.monotonicMs < state.lastTime.monotonicMs) {
                    lose(UnavailableReason.EVIDENCE_VIOLATION, processable.at)
                    return@repeat
                }
                state = state.copy(lastTime = processable.at)
                apply(processable)
                return@repeat
            }
            // With nothing to run, time advances to the frontier but stops 1 ms before the next
            // event: lastTime 1000, frontier 5000, next event at 3000 gives 2999.
            if (frontier != null && frontier > state.lastTime.monotonicMs && !inactive()) {
                val bound = minOf(frontier, nextEvent?.let { it.at.monotonicMs - 1L } ?: frontier)
                if (bound > state.lastTime.monotonicMs) state = state.copy(lastTime = pointAt(bound))
            }
            return
        }
        // Reached only if all 99,999 passes made progress without settling.
        error("Non-progressing reducer boundary")
    }

    /**
     * Returns true when it changed state, so drain starts a fresh pass; nothing is evaluated while
     * sleeping.
     */
    private fun catchUp(): Boolean {
        if (state.sleepingSince != null) return false
        val now = state.lastTime
        if (expireCallGrace(now)) return true
        when (val phase = state.phase) {
            is Phase.Working -> {
                // Silence is checked before the work deadline, so when both are overdue the rest
                // counts as taken.
                if (silenceRuns && now.monotonicMs >= phase.lastInputAt.monotonicMs + settings.restMs) {
                    restFromSilence(phase, now)
                    return true
                }
                if (now.monotonicMs >= phase.intervalStart.monotonicMs + settings.workMs) {
                    openReminder(phase, now)
                    return true
                }
            }
            is Phase.Reminder -> {
                if (silenceRuns && now.monotonicMs >= phase.lastInputAt.monotonicMs + settings.restMs) {
                    finishRest(phase, now)
                    return true
                }
                // The window expires only if no rest attempt had started by the window deadline
                // and no Android silence is still pending.
                if (now.monotonicMs > windowDeadline(phase) &&
                    !attemptStartedAt(phase, windowDeadline(phase)) && !windowSilencePending(phase)) {
                    expireWindow(phase, now)
                    return true
                }
            }
            else -> Unit
        }
        return false
    }

    /**
     * Settings, observation loss, Enable and Recover run regardless of the frontier. While
     * inactive only stop commands and deadlines may run; otherwise an event waits until the
     * frontier reaches its time.
     */
    private fun canProcess(event: EngineEvent, frontier: Long?): Boolean = when (event.payload) {
        is EventPayload.SaveSettings, is EventPayload.ObservationLost,
        EventPayload.Enable, EventPayload.Recover -> true
        else -> if (inactive()) event.payload is EventPayload.Disable || event.payload is EventPayload.Pause ||
            event.payload is EventPayload.ExplicitExit || event.payload is EventPayload.DeadlineReached
        else frontier != null && event.at.monotonicMs <= frontier
    }

    /**
     * At equal time and causal order, post results go first, then activity, then stop commands,
     * then everything else, with deadline events last.
     */
    private fun priority(payload: EventPayload): Int = when (payload) {
        is EventPayload.PostResolved -> 0
        is EventPayload.AndroidObservation, InputPulse,
        is SegmentStart, is SegmentEnd -> 1
        EventPayload.Disable, EventPayload.Pause, EventPayload.ExplicitExit -> 2
        is EventPayload.DeadlineReached -> 9
        else -> 3
    }

    private fun irrelevantInCurrentPhase(payload: EventPayload): Boolean =
        inactive() && (payload is EventPayload.AndroidObservation || payload is InputPulse ||
            payload is SegmentStart || payload is SegmentEnd ||
            payload == EventPayload.DesktopSleepStarted || payload == EventPayload.DesktopWoke)

    private fun windowDeadline(phase: Phase.Reminder) = phase.openedAt.monotonicMs + settings.windowMs

    /**
     * An attempt has started once silence has lasted attemptMs by the given instant; without
     * silence timing it never starts.
     */
    private fun attemptStartedAt(phase: Phase.Reminder, at: Long) =
        silenceRuns && at - phase.lastInputAt.monotonicMs >= settings.attemptMs

    /**
     * Silence timing is off whenever state.mobile.present is true.
     */
    private val silenceRuns get() = !state.mobile.present

    /**
     * Collects the call grace deadline and the phase deadlines, keeping those in lastTime's epoch
     * and strictly after lastTime; deadlines already due are handled by catchUp. Sleep yields
     * none.
     */
    private fun boundaries(): List<Pair<DeadlineKind, TimePoint>> {
        if (state.sleepingSince != null) return emptyList()
        val phaseDeadlines = when (val phase = state.phase) {
            is Phase.Working -> buildList {
                if (silenceRuns) add(DeadlineKind.REST to phase.lastInputAt.plusMillis(settings.restMs))
                add(DeadlineKind.WORK to phase.intervalStart.plusMillis(settings.workMs))
            }
            is Phase.Reminder -> buildList {
                if (silenceRuns) add(DeadlineKind.REST to phase.lastInputAt.plusMillis(settings.restMs))
                add(DeadlineKind.WINDOW to phase.openedAt.plusMillis(settings.windowMs))
            }
            is Phase.Paused -> listOf(DeadlineKind.PAUSE to phase.resumeAt)
            else -> emptyList()
        }
        return ((state.mobile.callPresenceSince?.let {
            listOf(DeadlineKind.CALL_GRACE to it.plusMillis(state.rules.callGraceMs))
        } ?: emptyList()) + phaseDeadlines)
            .filter { it.second.epoch == state.lastTime.epoch && it.second.monotonicMs > state.lastTime.monotonicMs }
    }

    private fun nextBoundary(): Pair<DeadlineKind, TimePoint>? =
        boundaries().minByOrNull { it.second.monotonicMs }

    /**
     * Each branch rechecks its condition because the call grace step just before may already have
     * changed the phase or lastInputAt.
     */
    private fun advanceBoundary(kind: DeadlineKind, at: TimePoint) {
        state = state.copy(lastTime = at)
        // Call grace is settled at the same instant first, since its touch may move lastInputAt or
        // change the phase.
        if (kind != DeadlineKind.CALL_GRACE) expireCallGrace(at)
        when (kind) {
            DeadlineKind.WORK -> (state.phase as? Phase.Working)?.takeIf {
                at.monotonicMs >= it.intervalStart.monotonicMs + settings.workMs
            }?.let { openReminder(it, at) }
            DeadlineKind.REST -> when (val phase = state.phase) {
                is Phase.Reminder -> if (silenceRuns && at.monotonicMs >= phase.lastInputAt.monotonicMs + settings.restMs) {
                    finishRest(phase, at)
                }
                is Phase.Working -> if (silenceRuns && at.monotonicMs >= phase.lastInputAt.monotonicMs + settings.restMs) {
                    restFromSilence(phase, at)
                }
                else -> Unit
            }
            DeadlineKind.WINDOW -> (state.phase as? Phase.Reminder)?.takeIf {
                it.openedAt.monotonicMs + settings.windowMs <= at.monotonicMs &&
                    !attemptStartedAt(it, at.monotonicMs) && !windowSilencePending(it)
            }?.let { expireWindow(it, at) }
            else -> Unit
        }
    }

    private fun apply(event: EngineEvent) {
        val at = event.at
        when (val payload = event.payload) {
            // Enable and Recover act only when inactive. Work starts only when healthy evidence
            // covers the event time; otherwise the engine waits in Unavailable INITIALIZING.
            // Observation is enabled in both cases.
            EventPayload.Enable, EventPayload.Recover -> if (inactive()) {
                state = state.copy(enabledIntent = true)
                if (sourceHealthyAt(at)) startWorking(at)
                else state = state.copy(phase = Phase.Unavailable(UnavailableReason.INITIALIZING))
                effects += EngineEffect.SetObservationEnabled(true)
            }
            // Pause leads to Paused; Disable and ExplicitExit lead to Off.
            EventPayload.Disable, EventPayload.Pause, EventPayload.ExplicitExit ->
                stop(payload == EventPayload.Pause, at)
            is EventPayload.SaveSettings -> state = state.copy(savedSettings = payload.settings)
            is EventPayload.ObservationLost -> if ((state.phase != Phase.Off || state.enabledIntent) &&
                state.phase !is Phase.Paused) lose(payload.reason, at)
            is EventPayload.PostResolved -> resolvePost(payload)
            is EventPayload.AndroidObservation -> android(payload, at)
            InputPulse -> touch(at)
            is SegmentStart -> {
                state = state.copy(activeInputSegments = state.activeInputSegments + payload.id)
                touch(at)
            }
            is SegmentEnd -> {
                state = state.copy(activeInputSegments = state.activeInputSegments - payload.id)
                touch(at)
            }
            // Sleep is tracked only on desktop and only when not Off; while it lasts, boundaries
            // and catchUp do nothing.
            EventPayload.DesktopSleepStarted -> if (state.platform == PlatformKind.DESKTOP &&
                state.phase != Phase.Off) state = state.copy(sleepingSince = at)
            // A finish notification deferred during sleep is posted on wake and becomes the
            // pending finish post.
            EventPayload.DesktopWoke -> {
                state = state.copy(sleepingSince = null)
                state.deferredFinishNotification?.let {
                    effects += EngineEffect.PostNotification(it)
                    state = state.copy(deferredFinishNotification = null, finishPost = it)
                }
            }
            is EventPayload.DeadlineReached -> if (payload.token.kind == DeadlineKind.PAUSE) {
                (state.phase as? Phase.Paused)?.takeIf { at.monotonicMs >= it.resumeAt.monotonicMs }?.let { paused ->
                    if (sourceHealthyAt(paused.resumeAt)) startWorking(paused.resumeAt)
                    else state = state.copy(phase = Phase.Unavailable(UnavailableReason.INITIALIZING))
                    effects += EngineEffect.SetObservationEnabled(true)
                }
            }
            is EventPayload.DesktopActivity -> error("Desktop summary must be normalized before drain")
        }
    }

    /**
     * deliveryUnavailable follows the latest outcome for the current reminder or finish post. A
     * resolved finish post is cleared; the active reminder remains.
     */
    private fun resolvePost(payload: EventPayload.PostResolved) {
        val posted = payload.outcome is PostOutcome.Posted
        when (payload.request.kind) {
            NotificationKind.REMINDER ->
                if (state.activeReminder == payload.request) state = state.copy(deliveryUnavailable = !posted)
            NotificationKind.REST_FINISHED ->
                if (state.finishPost == payload.request) state = state.copy(
                    finishPost = null, deliveryUnavailable = !posted)
        }
    }

    /**
     * Working only moves lastInputAt forward. In Reminder, a gap of at least attemptMs breaks the
     * attempt: with attemptMs 20000, lastInputAt 100000 and input at 125000 the attempt is MISSED
     * and work restarts. Input at or after a rest's finish starts the next cycle.
     */
    private fun touch(at: TimePoint) {
        when (val phase = state.phase) {
            is Phase.Working -> state = state.copy(phase = phase.copy(
                lastInputAt = later(phase.lastInputAt, at)))
            is Phase.Reminder -> when {
                at.monotonicMs - phase.lastInputAt.monotonicMs >= settings.attemptMs -> breakAttempt(phase, at)
                at.monotonicMs >= windowDeadline(phase) -> expireWindow(phase, at)
                else -> state = state.copy(phase = phase.copy(lastInputAt = later(phase.lastInputAt, at)))
            }
            is Phase.RestDone -> if (at.monotonicMs >= phase.finishedAt.monotonicMs) startWorking(at)
            else -> Unit
        }
    }

    /**
     * AMBIGUOUS ends observation before call state is read; otherwise call state is applied before
     * the activity.
     */
    private fun android(observation: EventPayload.AndroidObservation, at: TimePoint) {
        if (state.platform != PlatformKind.ANDROID || inactive()) return
        if (observation.activity == AndroidActivity.AMBIGUOUS) {
            lose(UnavailableReason.AMBIGUOUS_RETURN, at)
            return
        }
        calls(observation.callState, at)
        when (observation.activity) {
            AndroidActivity.WORKING, AndroidActivity.INTENTIONAL_RETURN -> presence(at)
            AndroidActivity.RESTING -> quietScreen(at)
            AndroidActivity.AUTOMATIC_WAKE, AndroidActivity.AMBIGUOUS -> Unit
        }
    }

    private fun calls(call: CallState, at: TimePoint) {
        val mobile = state.mobile
        when (call) {
            // The first ringing or active observation sets the start; later ones keep it.
            CallState.RINGING, CallState.INCOMING_ACTIVE ->
                if (mobile.incomingCallSince == null) {
                    state = state.copy(mobile = mobile.copy(incomingCallSince = at))
                }
            CallState.IDLE_VERIFIED, CallState.NO_TELEPHONY_VERIFIED -> endIncomingCall(at)
            else -> Unit
        }
    }

    private fun endIncomingCall(at: TimePoint) {
        val mobile = state.mobile
        if (mobile.incomingCallSince == null && mobile.callPresenceSince == null) return
        state = state.copy(mobile = mobile.copy(incomingCallSince = null, callPresenceSince = null))
        // Ending a call that had started call presence counts as input at that moment.
        if (mobile.callPresenceSince != null) touch(at)
    }

    /**
     * Ends mobile presence. If presentSince is null but presentUntil is set, presence had already
     * ended, and only call presence is cleared. Otherwise presentUntil records the end, and
     * lastInputAt moves there so silence is measured from that instant.
     */
    private fun quietScreen(at: TimePoint) {
        val mobile = state.mobile
        val noPresence = mobile.presentSince == null && mobile.presentUntil == null
        if (mobile.presentSince == null && !noPresence) {
            if (mobile.callPresenceSince != null) {
                state = state.copy(mobile = mobile.copy(callPresenceSince = null))
            }
            return
        }
        state = state.copy(mobile = mobile.copy(
            presentSince = null, presentUntil = at, callPresenceSince = null))
        when (val phase = state.phase) {
            is Phase.Working -> state = state.copy(phase = phase.copy(
                lastInputAt = later(phase.lastInputAt, at)))
            is Phase.Reminder -> state = state.copy(phase = phase.copy(
                lastInputAt = later(phase.lastInputAt, at)))
            else -> Unit
        }
    }

    /**
     * presentSince keeps its first value and presentUntil follows every observation.
     */
    private fun presence(at: TimePoint) {
        val mobile = state.mobile
        val awaitingObservation = mobile.presentSince == null
        var next = mobile.copy(
            presentSince = mobile.presentSince ?: at,
            presentUntil = at)
        when {
            // During call presence, presence counts as input only once callGraceMs have passed
            // since call presence began.
            mobile.callPresenceSince != null -> {
                state = state.copy(mobile = next)
                if (at.monotonicMs - mobile.callPresenceSince.monotonicMs >= state.rules.callGraceMs) {
                    state = state.copy(mobile = state.mobile.copy(callPresenceSince = null))
                    touch(at)
                }
            }
            // Presence that begins during an incoming call starts call grace instead of counting
            // as input.
            mobile.incomingCallSince != null && awaitingObservation -> {
                state = state.copy(mobile = next.copy(callPresenceSince = at))
            }
            else -> {
                state = state.copy(mobile = next)
                // Outside calls, only the start of presence counts as input; continued presence
                // does not.
                if (awaitingObservation) touch(at)
            }
        }
    }

    /**
     * Returns true only when it cleared call presence, which lets catchUp restart its pass.
     */
    private fun expireCallGrace(at: TimePoint): Boolean {
        val started = state.mobile.callPresenceSince ?: return false
        if (at.monotonicMs - started.monotonicMs < state.rules.callGraceMs) return false
        state = state.copy(mobile = state.mobile.copy(callPresenceSince = null))
        touch(at)
        return true
    }

    /**
     * The rest ends at lastInputAt plus restMs, not at the current time. A bonus requires working
     * at least bonusThresholdMs before going silent: intervalStart 0 and lastInputAt 1,200,000
     * against a threshold of 1,200,000 qualifies. Attempt id 0 marks a rest with no reminder.
     */
    private fun restFromSilence(phase: Phase.Working, at: TimePoint) {
        val finished = phase.lastInputAt.plusMillis(settings.restMs)
        val bonus = phase.lastInputAt.monotonicMs - phase.intervalStart.monotonicMs >=
            settings.bonusThresholdMs
        settle(0, Outcome.SUCCESS, phase.lastInputAt, finished, bonus)
        state = state.copy(
            phase = Phase.RestDone(phase.lastInputAt, finished, bonus),
            generation = state.generation + 1)
        finishNotification(finished, 0)
    }

    private fun finishRest(phase: Phase.Reminder, at: TimePoint) {
        val finished = phase.lastInputAt.plusMillis(settings.restMs)
        // A rest completed during a reminder always earns the bonus.
        val bonus = true
        settle(phase.attemptId, Outcome.SUCCESS, phase.lastInputAt, finished, bonus)
        state = state.copy(
            phase = Phase.RestDone(phase.lastInputAt, finished, bonus),
            generation = state.generation + 1)
        finishNotification(finished, phase.attemptId)
    }

    private fun breakAttempt(phase: Phase.Reminder, at: TimePoint) {
        settle(phase.attemptId, Outcome.MISSED, phase.lastInputAt, at, false)
        startWorking(at)
    }

    /**
     * logicalFinishedAt becomes the recorded finish time, while the new working interval starts at
     * the given time.
     */
    private fun miss(phase: Phase.Reminder, at: TimePoint, logicalFinishedAt: TimePoint) {
        settle(phase.attemptId, Outcome.MISSED, null, logicalFinishedAt, false)
        startWorking(at)
    }

    /**
     * With presence proven the window counts as MISSED; otherwise the outcome is UNKNOWN, which
     * leaves progress unchanged.
     */
    private fun expireWindow(phase: Phase.Reminder, at: TimePoint) {
        if (presenceProven(phase)) miss(phase, at, at)
        else {
            settle(phase.attemptId, Outcome.UNKNOWN, null, at, false)
            startWorking(at)
        }
    }

    /**
     * On Android with silence timing, a window whose last input came at or after it opened waits
     * for the REST deadline instead of expiring.
     */
    private fun windowSilencePending(phase: Phase.Reminder) =
        state.platform == PlatformKind.ANDROID && silenceRuns && presenceProven(phase) &&
        phase.lastInputAt.monotonicMs >= phase.openedAt.monotonicMs

    /**
     * Any platform other than Android always counts as proven. Android needs current presence, or
     * presence that ended at or after the window opened.
     */
    private fun presenceProven(phase: Phase.Reminder): Boolean {
        if (state.platform != PlatformKind.ANDROID) return true
        val mobile = state.mobile
        if (mobile.presentSince != null) return true
        return mobile.presentUntil != null && mobile.presentUntil.monotonicMs >= phase.openedAt.monotonicMs
    }

    /**
     * SUCCESS advances progress only with a bonus, MISSED and CANCELLED break it, and UNKNOWN
     * keeps it. The result records the badges gained, i.e. the new set minus the old. Attempt id 0
     * leaves lastSettledAttemptId unchanged.
     */
    private fun settle(attempt: Long, outcome: Outcome, start: TimePoint?, finished: TimePoint, bonus: Boolean) {
        var progress = state.progress
        progress = when (outcome) {
            Outcome.SUCCESS -> if (bonus) progress.succeeded() else progress
            Outcome.UNKNOWN -> progress
            Outcome.MISSED, Outcome.CANCELLED -> progress.broken()
        }
        state = state.copy(progress = progress,
            lastResult = AttemptResult(attempt, outcome, start, finished, processed,
                progress.badges - state.progress.badges, bonus),
            lastSettledAttemptId = if (attempt > 0) maxOf(state.lastSettledAttemptId, attempt) else state.lastSettledAttemptId)
        closeReminder()
    }

    /**
     * Emits a cancel only when a reminder is live, so repeated calls are harmless.
     */
    private fun closeReminder() {
        val old = state.activeReminder ?: return
        effects += EngineEffect.CancelNotification(old.notificationId, old.effectId)
        state = state.copy(activeReminder = null)
    }

    /**
     * The token's generation equals the generation stored by the copy below. Exercise ids cycle
     * E-1 to E-4: index 3 gives "E-4", and the next index is 0.
     */
    private fun openReminder(phase: Phase.Working, at: TimePoint) {
        val attempt = state.nextAttemptId
        val request = PostRequest(
            effectId = "reminder:$attempt",
            notificationId = "eye-break:reminder:$attempt",
            token = PostToken(attempt, state.generation + 1),
            kind = NotificationKind.REMINDER,
            exerciseId = "E-${state.exerciseIndex + 1}")
        state = state.copy(
            phase = Phase.Reminder(at, phase.lastInputAt, attempt, request.notificationId, request.exerciseId),
            generation = state.generation + 1,
            exerciseIndex = (state.exerciseIndex + 1) % 4,
            nextAttemptId = attempt + 1,
            activeReminder = request)
        effects += EngineEffect.PostNotification(request)
    }

    private fun finishNotification(logicalFinishedAt: TimePoint, attemptId: Long) {
        // The id combines cycle, attempt and finish time, so the same rest always produces the
        // same notification id.
        val id = "finish:${state.cycleId}:$attemptId:${logicalFinishedAt.monotonicMs}"
        val request = PostRequest(
            effectId = id,
            notificationId = "eye-break:$id",
            token = PostToken(attemptId, state.generation),
            kind = NotificationKind.REST_FINISHED,
            logicalFinishedAt = logicalFinishedAt)
        // While sleeping, the request is kept until DesktopWoke instead of being posted.
        if (state.sleepingSince != null) {
            state = state.copy(deferredFinishNotification = request)
        } else {
            state = state.copy(finishPost = request)
            effects += EngineEffect.PostNotification(request)
        }
    }

    /**
     * A live reminder settles as CANCELLED, and Working or Unavailable breaks progress.
     * enabledIntent stays true only for a pause, and call and presence data reset.
     */
    private fun stop(pause: Boolean, at: TimePoint) {
        when (val phase = state.phase) {
            is Phase.Reminder -> settle(phase.attemptId, Outcome.CANCELLED, phase.lastInputAt, at, false)
            is Phase.Working, is Phase.Unavailable ->
                state = state.copy(progress = state.progress.broken())
            else -> Unit
        }
        closeReminder()
        effects += EngineEffect.SetObservationEnabled(false)
        state = state.copy(
            phase = if (pause) Phase.Paused(at.plusMillis(state.rules.manualPauseMs)) else Phase.Off,
            generation = state.generation + 1,
            enabledIntent = pause,
            activeInputSegments = emptySet(),
            activeReminder = null,
            deferredFinishNotification = null,
            mobile = MobilePresence())
    }

    /**
     * Starts a new interval at the given time. Saved settings become active only here, so a saved
     * change applies from the next cycle.
     */
    private fun startWorking(at: TimePoint) {
        state = state.copy(phase = Phase.Working(at, at), activeSettings = state.savedSettings,
            cycleId = state.cycleId + 1, generation = state.generation + 1,
            activeReminder = null, sleepingSince = null)
    }

    private fun lose(reason: UnavailableReason, at: TimePoint) {
        // A time from another epoch or before lastTime cannot be trusted, so the processing time
        // is used instead.
        val point = when {
            at.epoch != state.lastTime.epoch || at.monotonicMs < state.lastTime.monotonicMs -> processed
            else -> at
        }
        // Queued events strictly after the loss point survive; a clock discontinuity drops them
        // all.
        val pending = if (reason == UnavailableReason.CLOCK_DISCONTINUITY) emptyList()
                      else state.pendingEvents.filter {
            it.at.epoch == point.epoch && it.at.monotonicMs > point.monotonicMs
        }
        (state.phase as? Phase.Reminder)?.let {
            settle(it.attemptId, Outcome.UNKNOWN, it.lastInputAt, point, false)
        }
        closeReminder()
        effects += EngineEffect.SetObservationEnabled(false)
        state = state.copy(
            phase = Phase.Unavailable(reason), lastTime = point, generation = state.generation + 1,
            pendingEvents = pending, activeInputSegments = emptySet(), activeReminder = null,
            sleepingSince = null, deferredFinishNotification = null,
            mobile = MobilePresence())
    }

    /**
     * Keeps one deadline per kind; distinctBy retains the first, and CALL_GRACE is listed first. A
     * timer carries over if its time and cycle are unchanged; all others are cancelled and
     * rescheduled with fresh generations, e.g. generation 10 with two new timers gives tokens 11
     * and 12 and stores 12.
     */
    private fun synchronizeDeadlines() {
        val desired = boundaries().distinctBy { it.first }.associate { (kind, at) -> kind to at }
        val current = state.expectedDeadlines
        val carried = current.filter { (kind, old) -> desired[kind] == old.at && old.token.cycleId == state.cycleId }
        current.filterKeys { it !in carried }.values.forEach {
            effects += EngineEffect.CancelDeadline(it.token)
        }
        var generation = state.generation
        val scheduled = desired.filterKeys { it !in carried }.mapValues { (kind, at) ->
            EngineEffect.ScheduleDeadline(EffectToken(state.cycleId, ++generation, kind), at)
        }.also { effects += it.values }
        state = state.copy(generation = generation, expectedDeadlines = carried + scheduled)
    }

    /**
     * Built from lastTime with plusMillis, shifting by the difference from lastTime's monotonic
     * value.
     */
    private fun pointAt(monotonic: Long) = state.lastTime.plusMillis(monotonic - state.lastTime.monotonicMs)

    /**
     * Also requires every required source's coverage to reach the given instant (completeBefore at
     * least at).
     */
    private fun sourceHealthyAt(at: TimePoint) = sourceHealthy() &&
        requiredSources().all { state.evidence.getValue(it).completeBefore.monotonicMs >= at.monotonicMs }

    /**
     * On equal times the first argument is kept.
     */
    private fun later(a: TimePoint, b: TimePoint) = if (a.monotonicMs >= b.monotonicMs) a else b
}
