package dev.evrelix.android.platform

import dev.evrelix.android.continuity.AndroidDeadlineLedger
import dev.evrelix.android.continuity.PersistedDeadline
import dev.evrelix.core.Clock
import dev.evrelix.core.DeadlineKind
import dev.evrelix.core.DeadlineScheduler
import dev.evrelix.core.EffectToken
import dev.evrelix.core.TimePoint

/**
 * Keeps at most one OS alarm per deadline kind and persists each deadline
 * in the ledger before the alarm is registered.
 */
public class AndroidDeadlineScheduler internal constructor(
    private val gateway: AndroidAlarmGateway,
    private val clock: Clock,
    private val ledger: AndroidDeadlineLedger,
) : DeadlineScheduler {
    private data class Entry(
        val token: EffectToken,
        val at: TimePoint,
        val exact: Boolean,
    )

    private val scheduled = mutableMapOf<DeadlineKind, Entry>()

    /**
     * Whether exact alarms can currently be set.
     */
    public fun exactAvailable(): Boolean = gateway.exactAvailable()

    override fun schedule(
        token: EffectToken,
        at: TimePoint,
    ) {
        /**
         * A point from another epoch holds monotonic values from a different timeline, so it is
         * dropped before the ledger or any alarm is touched.
         */
        if (at.epoch != clock.now().epoch) return
        val exact = gateway.exactAvailable()
        /**
         * The record is written before the OS alarm is set, so a deadline is persisted even if
         * registration never completes.
         */
        ledger.put(record(token, at, exact))
        val effectiveExact = if (gateway.set(
                token.kind,
                token.cycleId,
                token.generation,
                at.epoch,
                at.monotonicMs,
                exact,
            )
        ) {
            exact
        } else if (exact &&
            gateway.set(
                token.kind,
                token.cycleId,
                token.generation,
                at.epoch,
                at.monotonicMs,
                false,
            )
        ) {
            // The exact alarm was rejected; fall back to an inexact one.
            false
        } else {
            // Both attempts failed, so the kind is dropped from memory and its record from the
            // ledger, and nothing claims an alarm is held.
            scheduled.remove(token.kind)
            ledger.remove(token.kind, token.cycleId, token.generation)
            return
        }
        /**
         * The record is rewritten only when the inexact fallback changed the stored exactness.
         */
        if (effectiveExact != exact) ledger.put(record(token, at, effectiveExact))
        scheduled[token.kind] = Entry(token, at, effectiveExact)
    }

    override fun cancel(token: EffectToken) {
        val entry = scheduled[token.kind]
        // A stale token must not cancel a newer alarm of the same kind.
        if (entry?.token == token) {
            gateway.cancel(token.kind)
            scheduled.remove(token.kind)
        }
        // Always drop the persisted record, even when no matching alarm is held.
        ledger.remove(token.kind, token.cycleId, token.generation)
    }

    /**
     * Reschedules every alarm whose exactness differs from current
     * availability. Returns the number of alarms whose exactness changed.
     */
    public fun reconcileExactness(): Int {
        val want = gateway.exactAvailable()
        var changed = 0
        // This iterates a copy because the loop writes entries back into scheduled.
        for ((kind, entry) in scheduled.toMap()) {
            if (entry.exact == want) continue
            val token = entry.token
            // A failed set leaves the entry and record unchanged, so a later reconcile retries it.
            if (gateway.set(kind, token.cycleId, token.generation, entry.at.epoch, entry.at.monotonicMs, want)) {
                scheduled[kind] = entry.copy(exact = want)
                ledger.put(record(token, entry.at, want))
                changed++
            }
        }
        return changed
    }

    /**
     * Cancels the OS alarms but KEEPS the persisted records.
     */
    public fun cancelOsAlarms() {
        for (kind in DeadlineKind.entries) gateway.cancel(kind)
        scheduled.clear()
    }

    /**
     * Unlike cancelOsAlarms, this also clears every persisted record.
     */
    public fun cancelAll() {
        for (kind in DeadlineKind.entries) gateway.cancel(kind)
        scheduled.clear()
        ledger.removeAll()
    }

    private fun record(
        token: EffectToken,
        at: TimePoint,
        exact: Boolean,
    ): PersistedDeadline = PersistedDeadline(
        kind = token.kind,
        cycleId = token.cycleId,
        generation = token.generation,
        epoch = at.epoch,
        atMonotonicMs = at.monotonicMs,
        atUtcMs = at.utcMs,
        exact = exact,
    )
}
