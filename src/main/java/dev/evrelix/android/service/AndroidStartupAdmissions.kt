/*
 * Issues single-use, time-limited startup admissions. request reads canonical state on the worker,
 * then, in a postOwner callback, checks generation, deadline, the enabled state and access before
 * storing one admission. consume hands that admission out once, matched by nonce. A scheduled
 * deadline stops any attempt that is still pending. invalidateCommittedOff bumps the generation so
 * that in-flight attempts fail.
 */
package dev.evrelix.android.service

import dev.evrelix.android.storage.CanonicalStartupState
import java.util.UUID

class AndroidStartupAdmissions(
    private val now: () -> Long,
    private val deadlines: StartupDeadline,
    private val worker: StartupReadWorker,
    private val postOwner: (() -> Unit) -> Unit,
) {
    private var generation = 0L
    private var issued: StartupAdmission? = null
    private var current: Attempt? = null

    /**
     * True while an attempt is reading, or while an issued admission is still before its deadline.
     */
    val hasPending: Boolean get() = current?.phase == Phase.PENDING || issued?.let { now() < it.deadlineMs } == true

    fun request(reason: AndroidLaunchReason, unlocked: Boolean, read: () -> CanonicalStartupState, accessReady: () -> Boolean, result: (StartupAdmission?) -> Unit): () -> Unit {
        // An expired admission is dropped first so that it no longer blocks new requests.
        issued?.takeIf { now() >= it.deadlineMs }?.let { issued = null }
        // Only one pending attempt or issued admission may exist at a time. A refused request gets
        // null at once and a canceller that does nothing.
        if (!unlocked || current?.phase == Phase.PENDING || issued != null) { result(null); return {} }
        // An admission stays valid for two seconds from the request.
        val deadline = now() + 2000L
        val attempt = Attempt(UUID.randomUUID().toString(), generation, reason, deadline, result)
        current = attempt
        // Only the first stop of a pending attempt cancels the deadline and reports null; later
        // calls, or calls after ALLOWED, do nothing.
        fun stop() { if (attempt.phase != Phase.PENDING) return; attempt.phase = Phase.STOPPED; attempt.cancelDeadline?.invoke(); attempt.result(null) }
        attempt.cancelDeadline = deadlines.schedule(deadline, ::stop)
        if (!worker.submit {
            // A failed read becomes Blocked, so the owner-side check still runs and rejects the
            // attempt.
            val state = try { read() } catch (_: Exception) { CanonicalStartupState.Blocked("canonical_read_failed") }
            postOwner {
                if (attempt.phase != Phase.PENDING) return@postOwner
                // Example: a request at time 1000 gets deadline 3000; a read that completes at
                // 3100 fails here and stops with null.
                val known = attempt.generation == generation && now() < attempt.deadline && state is CanonicalStartupState.Known && state.enabled
                // The deadline is checked again after accessReady, since that call can take time.
                val access = known && try { accessReady() } catch (_: RuntimeException) { false } && now() < attempt.deadline
                if (!access) { stop(); return@postOwner }
                attempt.phase = Phase.ALLOWED
                attempt.cancelDeadline?.invoke()
                val admission = StartupAdmission(attempt.nonce, attempt.generation, state.revision, reason, attempt.deadline)
                issued = admission
                attempt.result(admission)
            }
        }) stop()
        // The returned canceller stops a pending attempt and also withdraws this attempt's
        // admission if it was issued but not yet consumed.
        return { stop(); if (issued?.nonce == attempt.nonce) issued = null }
    }

    fun consume(nonce: String?): StartupAdmission? {
        val token = issued ?: return null
        if (token.nonce != nonce) return null
        issued = null
        // The token is cleared even when it is expired or from an older generation, so a nonce
        // works only once.
        return token.takeIf { it.generation == generation && now() < it.deadlineMs }
    }

    fun invalidateCommittedOff() {
        // Bumping the generation makes the later owner-side check of any in-flight attempt fail.
        generation++
        issued = null
        if (current?.phase == Phase.PENDING) { current?.phase = Phase.STOPPED; current?.cancelDeadline?.invoke(); current?.result(null) }
    }

    private enum class Phase { PENDING, ALLOWED, STOPPED }

    private class Attempt(val nonce: String, val generation: Long, val reason: AndroidLaunchReason, val deadline: Long, val result: (StartupAdmission?) -> Unit) {
        var phase = Phase.PENDING
        var cancelDeadline: (() -> Unit)? = null
    }
}
