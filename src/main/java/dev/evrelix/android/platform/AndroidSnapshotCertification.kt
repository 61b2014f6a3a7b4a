package dev.evrelix.android.platform

import dev.evrelix.core.ReducerInput
import dev.evrelix.core.TimePoint

/** Converts one observation into reducer input. */
interface AndroidSnapshotCertification {
    /**
     * UnqualifiedAndroidObservation stamps its input and evidence with at and tags evidence with
     * signals.generation.
     */
    fun certify(at: TimePoint, signals: AndroidSignals): ReducerInput
}
