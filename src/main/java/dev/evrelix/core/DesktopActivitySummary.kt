/*
 * Serializable summary of desktop input activity; despite the defaults, every field must be
 * present in the input or decoding fails.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class DesktopActivitySummary(
    @Required val presses: List<TimePoint> = emptyList(),
    @Required val motionSegments: List<InputSegment> = emptyList(),
    @Required val holdSegments: List<InputSegment> = emptyList(),
    @Required val complete: Boolean = true,
)
