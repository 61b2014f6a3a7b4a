/*
 * Decides for each sample of Android signals whether observation can be certified healthy,
 * carrying state from one call to the next. sample calls verdict and, when tracing is on, records
 * one line built from the result. verdict checks, in order, configuration, clock epoch and
 * monotonicity, awake stalls, registration and access, ingress order, and agreement of the latched
 * interactive state. It then waits out a baseline before giving evidence. Most failures go through
 * fail, which clears baselineSince so the baseline restarts, and calls must arrive in time order.
 */
package dev.evrelix.android.platform

import dev.evrelix.core.SourceEvidence
import dev.evrelix.core.SourceHealth
import dev.evrelix.core.SourceKind
import dev.evrelix.core.TimePoint

class AndroidObservationCertification(
    val qualification: AndroidQualification = AndroidQualification.UNQUALIFIED,
    private val bounds: AndroidAssuranceBounds = AndroidAssuranceBounds(),
    private val trace: AndroidObservationTrace = AndroidObservationTraces,
) {
    private var epoch: String? = null
    private var previousElapsed: Long? = null
    private var previousUptime: Long? = null
    private var generation: Long? = null
    private var interactive: Boolean? = null
    /**
     * Starts at -1 so that an event sequence of 0 or more is accepted after a reset.
     */
    private var lastSequence = -1L
    private var baselineSince: Long? = null
    private var lastCut = 0L
    private var mismatchSince: Long? = null

    /**
     * Clears only the baseline, the latch and the mismatch timer. Epoch, clock history, generation
     * and lastSequence stay, so the clock and sequence checks still apply on the next sample.
     */
    fun invalidate() {
        baselineSince = null
        interactive = null
        mismatchSince = null
    }

    internal fun sample(at: TimePoint, signals: AndroidSignals, accessReady: Boolean): AndroidCertificate {
        // Read before verdict overwrites them, so the trace's du and dt are deltas from the
        // previous sample.
        val previousSampleUptime = previousUptime
        val previousSampleElapsed = previousElapsed
        val certificate = verdict(at, signals, accessReady)
        if (trace.enabled) {
            trace.record(sampleLine(at, signals, accessReady, certificate, previousSampleUptime, previousSampleElapsed))
        }
        return certificate
    }

    private fun sampleLine(
        at: TimePoint,
        signals: AndroidSignals,
        accessReady: Boolean,
        certificate: AndroidCertificate,
        previousSampleUptime: Long?,
        previousSampleElapsed: Long?,
    ): String = "event=sample now=${at.monotonicMs} epoch=${at.epoch} " +
        "reason=${certificate.reason ?: "-"} healthy=${if (certificate.healthy) 1 else 0} " +
        "baseline=${certificate.baselineReady} interactive=${if (signals.interactive) 1 else 0} " +
        "latched=${interactive?.let { if (it) 1 else 0 } ?: "-"} " +
        "locked=${if (signals.locked) 1 else 0} registered=${if (signals.registered) 1 else 0} " +
        "access=${if (accessReady) 1 else 0} uptime=${signals.uptimeMs} " +
        "du=${previousSampleUptime?.let { signals.uptimeMs - it } ?: -1} " +
        "dt=${previousSampleElapsed?.let { at.monotonicMs - it } ?: -1} generation=${signals.generation} " +
        "mismatchSince=${mismatchSince ?: "-"} overflow=${if (signals.ingress.overflowed) 1 else 0} " +
        "ingress=${signals.ingress.events.joinToString(",") { "${it.kind.name}@${it.receivedAt.monotonicMs}#${it.sequence}" }}"

    private fun verdict(at: TimePoint, signals: AndroidSignals, accessReady: Boolean): AndroidCertificate {
        if (qualification == AndroidQualification.UNQUALIFIED) return fail("configuration_unqualified")
        // epoch is not updated on this path, so every later sample with the new epoch returns here
        // again.
        if (epoch != null && epoch != at.epoch) return fail("epoch_changed")
        epoch = at.epoch
        // Returns before the previous clocks are stored, so later samples are still compared
        // against the last accepted values.
        if (previousElapsed != null && (at.monotonicMs < previousElapsed!! ||
                signals.uptimeMs < previousUptime!!)
        ) return fail("clock_discontinuity")
        val previousSampleElapsed = previousElapsed
        val previousSampleUptime = previousUptime
        previousElapsed = at.monotonicMs
        previousUptime = signals.uptimeMs
        // Example: with an awakeStallAllowanceMs of 500, an uptime step larger than 1500 ms fails.
        if (previousSampleUptime != null &&
            signals.uptimeMs - previousSampleUptime > 1_000 + bounds.awakeStallAllowanceMs
        ) return fail("awake_queue_stall")
        // Uptime may not run ahead of elapsed time by more than the skew allowance. Example: du
        // 2000, dt 1000 and skew 200 give 2000 > 1200, which fails. With no previous uptime the
        // delta is 0.
        if (previousSampleElapsed != null && signals.uptimeMs - (previousSampleUptime ?: signals.uptimeMs) >
            at.monotonicMs - previousSampleElapsed + bounds.clockSkewAllowanceMs
        ) return fail("clock_mapping_invalid")
        if (!accessReady || !signals.registered) return fail("registration_or_access_unavailable")
        if (signals.ingress.overflowed) return fail("ingress_overflow")
        val registrationChanged = generation != null && generation != signals.generation
        // The first generation is latched without failing. A later change resets the latch and
        // fails once, and the next sample with the same generation passes.
        if (generation != signals.generation) {
            generation = signals.generation
            interactive = signals.interactive
            lastSequence = -1
            baselineSince = at.monotonicMs
            mismatchSince = null
        }
        if (registrationChanged) return fail("registration_changed")

        var currentInteractive = interactive ?: signals.interactive
        var observedTransition = false
        signals.ingress.events.forEach { event ->
            if (event.generation < signals.generation) return@forEach
            if (event.generation != signals.generation ||
                event.receivedAt.epoch != at.epoch ||
                event.receivedAt.monotonicMs > at.monotonicMs ||
                event.receivedUptimeMs !in 0..signals.uptimeMs ||
                event.sequence <= lastSequence
            ) return fail("invalid_ingress")
            lastSequence = event.sequence
            when (event.kind) {
                AndroidIngressKind.SCREEN_ON, AndroidIngressKind.USER_PRESENT -> {
                    currentInteractive = true
                    observedTransition = true
                }
                AndroidIngressKind.SCREEN_OFF -> {
                    currentInteractive = false
                    observedTransition = true
                }
                AndroidIngressKind.REGISTRATION, AndroidIngressKind.CALL_STATE,
                AndroidIngressKind.PERMISSION_LOST -> Unit
            }
        }
        // A mismatch with no transition in this batch gets snapshotSettleMs of grace. During that
        // time the result is unhealthy with no reason, and the baseline is kept.
        if (currentInteractive != signals.interactive) {
            val since = mismatchSince ?: at.monotonicMs.also { mismatchSince = it }
            if (!observedTransition && at.monotonicMs - since < bounds.snapshotSettleMs) {
                return AndroidCertificate(healthy = false, evidence = emptyList(), reason = null)
            }
            return fail("snapshot_mismatch")
        }
        mismatchSince = null
        interactive = currentInteractive
        val since = baselineSince ?: at.monotonicMs.also { baselineSince = it }
        if (at.monotonicMs - since < bounds.baselineMs) {
            return AndroidCertificate(healthy = false, evidence = emptyList(), reason = null)
        }
        // Example: now 10000 and uncertainty 3000 give 7001. When now is below the uncertainty,
        // the limit is clamped to 1.
        val watermarkLimit = (at.monotonicMs - bounds.ingressUncertaintyMs).coerceAtLeast(0) + 1
        if (watermarkLimit < lastCut) return fail("watermark_regression")
        lastCut = watermarkLimit
        // Each source is stamped at the watermark rather than at now, with the current generation.
        val evidence = listOf(SourceKind.ACTIVITY, SourceKind.CALLS, SourceKind.LIFECYCLE).map {
            SourceEvidence(it, signals.generation, at.copy(monotonicMs = watermarkLimit), SourceHealth.HEALTHY)
        }
        return AndroidCertificate(healthy = true, evidence = evidence, reason = null, baselineReady = true)
    }

    private fun fail(reason: String): AndroidCertificate {
        baselineSince = null
        return AndroidCertificate(healthy = false, evidence = emptyList(), reason = reason)
    }
}
