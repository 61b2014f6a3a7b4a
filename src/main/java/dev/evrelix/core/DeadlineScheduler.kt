/*
 * Declares how a token is scheduled for a time point and later cancelled by that same token.
 */
package dev.evrelix.core

interface DeadlineScheduler {
    fun schedule(token: EffectToken, at: TimePoint)

    fun cancel(token: EffectToken)
}
