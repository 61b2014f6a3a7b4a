/*
 * Holds the millisecond tolerances used by the boundary gate. Construction fails unless the
 * baseline is at least the ingress uncertainty and every other bound is positive, except the stall
 * allowance, which may be zero.
 */
package dev.evrelix.android.platform

data class AndroidAssuranceBounds(
    val ingressUncertaintyMs: Long = 1_000L,
    val awakeStallAllowanceMs: Long = 500L,
    val baselineMs: Long = 1_000L,
    val snapshotSettleMs: Long = 1_500L,
    val clockSkewAllowanceMs: Long = 150L
) {
    init {
        require(ingressUncertaintyMs > 0 && awakeStallAllowanceMs >= 0 && baselineMs >= ingressUncertaintyMs)
        require(snapshotSettleMs > 0 && clockSkewAllowanceMs > 0)
    }
}
