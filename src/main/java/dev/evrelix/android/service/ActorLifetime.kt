/*
 * Gates a bounded channel inbox for one owner coroutine. offer admits messages only while
 * accepting. closeAdmission shuts the inbox and calls detachActive. runOwner runs the owner, then
 * closes admission, runs cleanup and calls stopStarted, and rethrows any failure from block.
 */
package dev.evrelix.android.service

import kotlinx.coroutines.channels.Channel

internal class ActorLifetime<T>(
    capacity: Int,
    private val detachActive: () -> Unit,
    private val stopStarted: () -> Unit,
) {
    val inbox: Channel<T> = Channel(capacity)

    var accepting = true
        private set
    private var stopped = false

    /**
     * Returns false when admission is closed or when trySend fails, for example because the buffer
     * is full.
     */
    fun offer(message: T): Boolean = accepting && inbox.trySend(message).isSuccess

    fun closeAdmission() {
        // This guard makes repeated calls do nothing, so the inbox is closed once and detachActive
        // runs once.
        if (!accepting) return
        accepting = false
        inbox.close()
        detachActive()
    }

    // Runs cleanup exactly once after block, whether block completed or failed.
    suspend fun runOwner(
        cleanup: suspend () -> Unit,
        block: suspend () -> Unit,
    ) {
        try {
            block()
        } catch (error: Throwable) {
            closeAdmission()
            try {
                cleanup()
            } finally {
                // The stopped flag limits stopStarted to one call per instance.
                if (!stopped) {
                    stopped = true
                    stopStarted()
                }
            }
            throw error
        }
        closeAdmission()
        try {
            cleanup()
        } finally {
            if (!stopped) {
                stopped = true
                stopStarted()
            }
        }
    }
}
