package dev.evrelix.android.service

/** Applies the Android sticky-restart identity rule at its delivery boundary. */
internal object AndroidStickyDelivery {
    fun decide(
        confirmed: Boolean,
        foregroundEnabled: Boolean,
        pendingLegitimateStart: Boolean
    ): StickyDelivery =
        when {
            // Order matters: confirmation overrides foreground state, and a pending legitimate
            // start defers rather than stops.
            confirmed -> StickyDelivery.CONFIRMED
            foregroundEnabled -> StickyDelivery.KEEP_CURRENT
            pendingLegitimateStart -> StickyDelivery.DEFER_STOP
            else -> StickyDelivery.STOP_STARTED
        }
}
