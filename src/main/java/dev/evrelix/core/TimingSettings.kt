/*
 * Stores the work, window and rest lengths in minutes, checks each against a fixed range when the
 * object is built, and recomputes the millisecond values on every read.
 */
package dev.evrelix.core

import kotlin.math.max
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class TimingSettings(
    @Required val workMinutes: Int = 30,
    @Required val windowMinutes: Int = 5,
    @Required val restMinutes: Int = 3,
) {
    /**
     * A value outside its range makes require throw IllegalArgumentException, so no instance can
     * exist with an out-of-range field.
     */
    init {
        require(workMinutes in WORK_RANGE)
        require(windowMinutes in WINDOW_RANGE)
        require(restMinutes in REST_RANGE)
    }

    val workMs: Long get() = workMinutes * 60_000L
    val windowMs: Long get() = windowMinutes * 60_000L
    val restMs: Long get() = restMinutes * 60_000L
    /**
     * Integer halving of the rest length, so a 3-minute rest gives 90,000 ms.
     */
    val attemptMs: Long get() = restMs / 2

    // A third of the work period, rounded up, and never less than one minute.
    val bonusThresholdMs: Long get() = max(1, (workMinutes + 2) / 3) * 60_000L

    companion object {
        val WORK_RANGE = 5..120
        val WINDOW_RANGE = 1..15
        val REST_RANGE = 1..15
    }
}
