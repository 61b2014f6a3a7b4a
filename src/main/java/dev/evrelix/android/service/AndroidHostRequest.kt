/*
 * Requests sent to a session host, each stamped with a TimePoint. A request carries either an
 * AndroidCommand or a fact with an EventPayload.
 */
package dev.evrelix.android.service

import dev.evrelix.core.EventPayload
import dev.evrelix.core.TimePoint

sealed interface AndroidHostRequest {
    val at: TimePoint
    data class Command(val command: AndroidCommand, override val at: TimePoint) : AndroidHostRequest
    data class Fact(val payload: EventPayload, override val at: TimePoint) : AndroidHostRequest
}
