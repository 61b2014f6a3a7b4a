package dev.evrelix.android.platform

import kotlin.collections.ArrayDeque

/**
 * Buffers ingress events up to [capacity].
 *
 * A full queue drops its oldest event and flags the next batch as overflowed.
 */
class ObservationIngress(private val capacity: Int = 128) {
    private val events = ArrayDeque<AndroidIngressEvent>()
    private var overflowed = false

    init {
        // With zero capacity, the first append would call removeFirst on an empty deque and throw.
        require(capacity > 0)
    }

    fun append(event: AndroidIngressEvent) {
        // With capacity 2, appending a, b and c keeps b and c and sets overflow.
        if (events.size == capacity) {
            overflowed = true
            events.removeFirst()
        }
        events.addLast(event)
    }

    fun drain(): AndroidIngressBatch {
        // toList copies the events before clear, and the reset flag makes only one batch report
        // each loss.
        val batch = AndroidIngressBatch(events.toList(), overflowed)
        events.clear()
        overflowed = false
        return batch
    }
}
