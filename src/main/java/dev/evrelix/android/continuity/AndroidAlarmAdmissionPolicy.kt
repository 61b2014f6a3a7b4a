/*
 * Decides whether a fired alarm matches a stored, unconsumed, due deadline in the current epoch.
 * Checks run in a fixed order and the first failure gives the ignore reason.
 */
package dev.evrelix.android.continuity

internal object AndroidAlarmAdmissionPolicy {
    fun decide(
        request: AndroidAlarmRequest,
        records: List<PersistedDeadline>,
        consumed: Set<String>,
        currentEpoch: String,
        nowMonotonicMs: Long,
    ): AndroidAlarmAdmission {
        if (request.epoch != currentEpoch) return AndroidAlarmAdmission.Ignored("epoch_changed")
        val record = records.firstOrNull {
            it.kind == request.kind && it.cycleId == request.cycleId && it.generation == request.generation
        } ?: return AndroidAlarmAdmission.Ignored("no_record")
        if (record.epoch != currentEpoch) return AndroidAlarmAdmission.Ignored("epoch_changed")
        if (record.identity in consumed) return AndroidAlarmAdmission.Ignored("duplicate")
        // Monotonic times only compare within one boot. For example, a deadline due at 90000 is
        // early at 89999 and accepted at 90000.
        if (nowMonotonicMs < record.atMonotonicMs) return AndroidAlarmAdmission.Ignored("early")
        return AndroidAlarmAdmission.Accepted(record)
    }
}
