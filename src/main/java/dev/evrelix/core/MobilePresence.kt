/*
 * Records optional presence and call time points, and construction fails when a later point comes
 * before its start.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class MobilePresence(
    @Required val presentSince: TimePoint? = null,
    @Required val presentUntil: TimePoint? = null,
    @Required val incomingCallSince: TimePoint? = null,
    @Required val callPresenceSince: TimePoint? = null,
) {
    init {
        // Checked only when both points exist, and equal monotonicMs values pass.
        if (presentSince != null && presentUntil != null) {
            require(presentUntil.monotonicMs >= presentSince.monotonicMs)
        }
        if (incomingCallSince != null && callPresenceSince != null) {
            require(callPresenceSince.monotonicMs >= incomingCallSince.monotonicMs)
        }
    }

    val incomingCall: Boolean
        get() = incomingCallSince != null

    /**
     * Call presence hides presence, so presentSince alone doesn't make this true.
     */
    val present: Boolean
        get() = presentSince != null && callPresenceSince == null
}
