/*
 * Builds reducer input that marks the activity, calls and lifecycle sources as lost, reading only
 * the generation from the signals.
 */
package dev.evrelix.android.platform

import dev.evrelix.core.ReducerInput
import dev.evrelix.core.SourceEvidence
import dev.evrelix.core.SourceHealth
import dev.evrelix.core.SourceKind
import dev.evrelix.core.TimePoint

/** Reports every Android source as lost. */
object UnqualifiedAndroidObservation : AndroidSnapshotCertification {
    override fun certify(at: TimePoint, signals: AndroidSignals): ReducerInput = ReducerInput(
        processedAt = at,
        evidence = listOf(SourceKind.ACTIVITY, SourceKind.CALLS, SourceKind.LIFECYCLE).map {
            // Each entry uses the same time and generation, so the three differ only by kind.
            SourceEvidence(it, signals.generation, at, SourceHealth.LOST)
        },
    )
}
