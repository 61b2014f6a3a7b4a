/*
 * Bridges Android observation to the engine session: each `process` call queues owner requests and
 * native ingress, samples certification, and decides whether observation was lost before building
 * any events. If observation is lost, `lose` submits an ObservationLost event right away and trims
 * the queues. Otherwise, requests and ingress become due only up to the certified evidence
 * deadline. Due items are turned into one ordered batch for `session.accept` and then removed. At
 * the end of a call, synthetic Recover and presence requests may be queued; they are consumed by a
 * later `process` call, so the queues, `serial` and the flags carry state between calls.
 */
package dev.evrelix.android.service

import dev.evrelix.android.platform.AndroidBoundaryDecision
import dev.evrelix.android.platform.AndroidBoundaryGate
import dev.evrelix.android.platform.AndroidEventClassification
import dev.evrelix.android.platform.AndroidIngressBatch
import dev.evrelix.android.platform.AndroidIngressEvent
import dev.evrelix.android.platform.AndroidObservationCertification
import dev.evrelix.android.platform.AndroidObservationTrace
import dev.evrelix.android.platform.AndroidObservationTraces
import dev.evrelix.android.platform.AndroidPostObservation
import dev.evrelix.android.platform.AndroidQualification
import dev.evrelix.android.platform.AndroidSignals
import dev.evrelix.core.AndroidActivity
import dev.evrelix.core.AppState
import dev.evrelix.core.EngineEvent
import dev.evrelix.core.EngineSession
import dev.evrelix.core.EventPayload
import dev.evrelix.core.Phase
import dev.evrelix.core.PostOutcome
import dev.evrelix.core.ReducerInput
import dev.evrelix.core.SourceEvidence
import dev.evrelix.core.SourceHealth
import dev.evrelix.core.SourceKind
import dev.evrelix.core.TimePoint
import dev.evrelix.core.UnavailableReason

/**
 * Feeds certified Android signals and queued owner requests into the engine session.
 */
class AndroidSessionHost(
    private val session: EngineSession,
    private val certification: AndroidObservationCertification = AndroidObservationCertification(),
    private val boundary: AndroidBoundaryGate = AndroidBoundaryGate(),
    localConfirmationRequired: Boolean = false,
    private val trace: AndroidObservationTrace = AndroidObservationTraces,
) {
    /**
     * Owner requests wait here across calls until due; synthetic requests appended at the end of
     * `process` also wait here.
     */
    private val requests = ArrayList<AndroidHostRequest>()
    /**
     * Native events wait here until certified evidence covers their receive time.
     */
    private val ingress = ArrayList<AndroidIngressEvent>()
    /** Cleared by the first owner command. */
    private var localConfirmationPending = localConfirmationRequired
    /**
     * Makes the first `process` call reach `session.accept` even with an empty batch and no
     * evidence.
     */
    private var initialized = false
    /**
     * Overwritten by each certificate sample, then replaced by the loss reason in `lose`; evidence
     * is withheld while it is non-null.
     */
    var issue: String? = null; private set
    /**
     * Stops duplicate Recover requests; reset when a due Recover is consumed and on every loss.
     */
    private var recoveryQueued = false
    /** Sequence for owner and loss event ids. */
    private var serial = 0L
    /**
     * Set by any healthy certificate and reset by `lose`; an unhealthy certificate counts as a
     * loss only after this is set.
     */
    private var sourceEverCertified = false

    val state: AppState get() = session.state
    val committedRevision: Long get() = session.storedSnapshot.revision
    /**
     * Returns Uncertain without asking the boundary gate while qualification is UNQUALIFIED.
     */
    fun confirmPost(observation: AndroidPostObservation): PostOutcome =
        if (candidateEnabled) boundary.resolvePost(observation) else PostOutcome.Uncertain
    val localConfirmationNeeded: Boolean get() = localConfirmationPending
    val pendingIngress: Boolean get() = ingress.isNotEmpty()

    val candidateEnabled: Boolean get() = certification.qualification != AndroidQualification.UNQUALIFIED

    suspend fun process(
        now: TimePoint,
        signals: AndroidSignals,
        accessReady: Boolean,
        incoming: List<AndroidHostRequest> = emptyList(),
        queueOverflow: Boolean = false,
        settle: Boolean = false,
    ): AppState {
        // New items are queued before sampling, so overflow and loss checks see the full backlog.
        requests += incoming
        ingress += signals.ingress.events
        val certificate = certification.sample(now, signals, accessReady)
        issue = certificate.reason
        if (certificate.healthy) sourceEverCertified = true
        // Either queue above 256 counts as overflow even when the platform did not report one, so
        // 257 pending requests force a loss.
        val overflow = queueOverflow || signals.ingress.overflowed || requests.size > 256 || ingress.size > 256
        val certifiedSourceBoundary = sourceEverCertified && state.phase != Phase.Off &&
            state.phase !is Phase.Paused && state.phase !is Phase.Unavailable
        val sourceLost = incoming.any { it is AndroidHostRequest.Fact && it.payload is EventPayload.ObservationLost }
        val externalLoss = overflow || sourceLost
        val dormant = state.phase == Phase.Off || state.phase is Phase.Paused
        var loss = false
        // Unavailable is not dormant, so an external loss there still goes through `lose`. The
        // reason is chosen with overflow first, then source_lost, then the certificate reason.
        if (externalLoss && !dormant ||
            certifiedSourceBoundary && !certificate.healthy && certificate.reason != null) {
            lose(now, if (overflow) "ingress_overflow" else if (sourceLost) "source_lost" else certificate.reason!!)
            loss = true
        } else if (externalLoss && dormant) {
            // Paused/off observations are discarded.
            ingress.clear(); requests.removeAll { it is AndroidHostRequest.Fact && it.payload is EventPayload.ObservationLost }
            // Certification is reset even while dormant, so sampling restarts after a discarded
            // loss.
            certification.invalidate()
        }
        // Ingress is dropped while off or paused, and also while unavailable with no Recover
        // queued.
        if (state.phase is Phase.Unavailable && !recoveryQueued || state.phase == Phase.Off || state.phase is Phase.Paused) {
            ingress.clear()
        }

        // Overflow was already handled above, so the snapshot is passed as not overflowed.
        val capturedIngress = AndroidIngressBatch(ingress.toList(), overflowed = false)
        var decision = boundary.inspect(state, now, capturedIngress)
        // Each command is re-inspected at its own timestamp, and the last result wins. Once a
        // result is Unknown, no further commands are inspected.
        for (request in requests) {
            if (request is AndroidHostRequest.Command && decision !is AndroidBoundaryDecision.Unknown) {
                decision = boundary.inspect(state, now, capturedIngress, request.at)
            }
        }
        // An Unknown boundary is turned into a loss, then treated as Clear so that queued commands
        // still run.
        if (decision is AndroidBoundaryDecision.Unknown) {
            lose(now, decision.reason)
            decision = AndroidBoundaryDecision.Clear
            loss = true
        }
        // Evidence is used only when there was no loss, the certificate is healthy and no issue is
        // set.
        val evidence = if (!loss && certificate.healthy && issue == null) certificate.evidence else emptyList()
        // The deadline is one less than the earliest completeBefore: with completeBefore values of
        // 1000 and 1200, items at 999 or earlier are due. It is null when there is no evidence.
        val ready = evidence.minOfOrNull { it.completeBefore.monotonicMs - 1 }
        val blockedFacts = state.phase != Phase.Off && state.phase !is Phase.Paused &&
            state.phase !is Phase.Unavailable
        // In active phases, requests wait for the evidence deadline; when off, paused or
        // unavailable, every queued request is due at once.
        val dueRequests = requests.filter { !blockedFacts || ready != null && it.at.monotonicMs <= ready }
        // Ingress always needs a deadline, whatever the phase.
        val dueIngress = ready?.let { deadline -> ingress.filter { it.receivedAt.monotonicMs <= deadline } }
            ?: emptyList()
        // Nothing is consumed here: queues stay intact and the session is not called.
        if (decision is AndroidBoundaryDecision.WaitUntil && dueRequests.isEmpty()) return state

        // Screen events from native ingress first, then owner requests in timestamp order.
        val batch = buildList {
            // Non-screen events are left out of the batch but still count as due, so they are
            // removed below.
            dueIngress.forEach {
                if (AndroidEventClassification.isScreenEvent(it.kind)) add(EngineEvent("native:${it.generation}:${it.sequence}", it.receivedAt,
                    EventPayload.AndroidObservation(AndroidEventClassification.classify(it.kind, it.screen, state.phase), it.calls),
                    SourceKind.ACTIVITY, it.generation))
            }
            // Settings carry through the batch, so a ChangeTiming builds on an earlier
            // SaveSettings in the same call. For example, SaveSettings followed by ChangeTiming
            // WORK 30 saves the new settings with workMinutes 30.
            var currentSettings = state.savedSettings
            dueRequests.sortedBy { it.at.monotonicMs }.forEach { queued ->
                val payload = when (queued) {
                    is AndroidHostRequest.Fact -> queued.payload
                    is AndroidHostRequest.Command -> when (val command = queued.command) {
                        AndroidCommand.Enable -> EventPayload.Enable
                        AndroidCommand.Disable -> EventPayload.Disable
                        AndroidCommand.Pause -> EventPayload.Pause
                        AndroidCommand.Recover -> EventPayload.Recover
                        AndroidCommand.Exit -> EventPayload.ExplicitExit
                        is AndroidCommand.SaveSettings -> {
                            currentSettings = command.settings; EventPayload.SaveSettings(command.settings)
                        }
                        is AndroidCommand.ChangeTiming -> {
                            currentSettings = when (command.field) {
                                AndroidTimingField.WORK -> currentSettings.copy(workMinutes = command.value)
                                AndroidTimingField.WINDOW -> currentSettings.copy(windowMinutes = command.value)
                                AndroidTimingField.REST -> currentSettings.copy(restMinutes = command.value)
                            }
                            EventPayload.SaveSettings(currentSettings)
                        }
                    }
                }
                // Any owner command resolves the pending local confirmation.
                if (queued is AndroidHostRequest.Command) localConfirmationPending = false
                // The shared `serial` gives every owner and loss event a strictly increasing id
                // and causal order.
                add(EngineEvent("owner:${++serial}", queued.at, payload, causalOrder = serial))
            }
        }
        // With settle set, the session is also called for evidence alone, or while ingress is
        // still pending.
        if (!initialized || batch.isNotEmpty() || settle && (evidence.isNotEmpty() || ingress.isNotEmpty())) {
            session.accept(ReducerInput(now, batch, evidence))
            initialized = true
        }
        // Requests queued by `lose` during this call stay queued, because only the due snapshot is
        // removed.
        requests -= dueRequests.toSet(); ingress -= dueIngress.toSet()
        if (dueRequests.any { it is AndroidHostRequest.Command && it.command == AndroidCommand.Recover }) {
            recoveryQueued = false
        }
        // Queue a recovery once the source is certified again and the device is in use.
        if (!loss && !localConfirmationPending && candidateEnabled && certificate.baselineReady && issue == null &&
            state.enabledIntent && state.phase is Phase.Unavailable && signals.interactive && !signals.locked &&
            !recoveryQueued) {
            if (trace.enabled) trace.record("event=recover now=${now.monotonicMs} reason=pending")
            // The Recover is stamped `now`, so in active phases it waits for the evidence deadline
            // on a later call.
            requests += AndroidHostRequest.Command(AndroidCommand.Recover, now); recoveryQueued = true
        }
        // Presence is needed after RestDone, or while Working or Reminder has no presentSince
        // recorded.
        val presenceRequired = when (state.phase) {
            is Phase.RestDone -> true
            is Phase.Working, is Phase.Reminder -> state.mobile.presentSince == null
            else -> false
        }
        // Only one synthetic presence fact is kept pending at a time, so repeated calls do not
        // pile them up.
        if (!loss && presenceRequired && signals.interactive && !signals.locked &&
            requests.none { isSyntheticPresence(it) }) {
            val activity = if (state.phase is Phase.RestDone) AndroidActivity.INTENTIONAL_RETURN
                else AndroidActivity.WORKING
            if (trace.enabled) trace.record("event=presence activity=${activity.name} phase=${state.phase::class.simpleName} now=${now.monotonicMs}")
            requests += AndroidHostRequest.Fact(EventPayload.AndroidObservation(activity, signals.calls), now)
        }
        return state
    }

    /**
     * Invalidates certification, submits ObservationLost with all three sources marked ambiguous,
     * then drops ingress and facts while keeping commands.
     */
    private suspend fun lose(now: TimePoint, reason: String) {
        if (trace.enabled) trace.record("event=loss reason=$reason now=${now.monotonicMs} phase=${state.phase::class.simpleName}")
        issue = reason
        certification.invalidate(); sourceEverCertified = false
        // Mark each observed source ambiguous at the moment of loss.
        val evidence = listOf(SourceKind.ACTIVITY, SourceKind.CALLS, SourceKind.LIFECYCLE).map {
            // Sources with no prior evidence are reported with registration generation 0.
            SourceEvidence(it, state.evidence[it]?.registrationGeneration ?: 0, now, SourceHealth.AMBIGUOUS)
        }
        // Reasons containing "order" or "wake" map to AMBIGUOUS_RETURN; every other reason maps to
        // OBSERVATION_LOST.
        val errorReason = if (reason.contains("order") || reason.contains("wake"))
            UnavailableReason.AMBIGUOUS_RETURN else UnavailableReason.OBSERVATION_LOST
        session.accept(ReducerInput(now, listOf(EngineEvent("loss:${++serial}", now,
            EventPayload.ObservationLost(errorReason))), evidence))
        ingress.clear(); requests.removeAll { it is AndroidHostRequest.Fact }
        // Commands older than the loss are restamped to `now`, so they sort no earlier than the
        // loss event.
        for (i in requests.indices) {
            val request = requests[i]
            if (request is AndroidHostRequest.Command && request.at.monotonicMs < now.monotonicMs) {
                requests[i] = request.copy(at = now)
            }
        }
        recoveryQueued = false
    }

    /**
     * Any WORKING or INTENTIONAL_RETURN observation fact matches here, including one submitted by
     * the owner.
     */
    private fun isSyntheticPresence(request: AndroidHostRequest) =
        (request as? AndroidHostRequest.Fact)?.payload?.let {
            it is EventPayload.AndroidObservation && (it.activity == AndroidActivity.WORKING ||
                it.activity == AndroidActivity.INTENTIONAL_RETURN)
        } == true
}
