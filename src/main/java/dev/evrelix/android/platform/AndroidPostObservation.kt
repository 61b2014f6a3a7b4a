/*
 * Pairs a post request with its invoke time, observed acceptance time and marker match.
 */
package dev.evrelix.android.platform

import dev.evrelix.core.PostRequest
import dev.evrelix.core.TimePoint

data class AndroidPostObservation(
    val request: PostRequest,
    val invokeAt: TimePoint,
    val observedAcceptedAt: TimePoint,
    val matchingMarker: Boolean,
)
