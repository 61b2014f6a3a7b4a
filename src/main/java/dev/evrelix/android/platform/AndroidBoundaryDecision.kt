/*
 * Result of a boundary inspection: clear, wait until a time point, or unknown with a reason code.
 */
package dev.evrelix.android.platform

import dev.evrelix.core.TimePoint

sealed interface AndroidBoundaryDecision {
    data object Clear : AndroidBoundaryDecision
    data class WaitUntil(val at: TimePoint) : AndroidBoundaryDecision
    data class Unknown(val reason: String) : AndroidBoundaryDecision
}
