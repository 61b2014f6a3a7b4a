package dev.evrelix.android.service

/** Schedules [action] for [deadlineMs] and returns a function tied to that scheduling. */
fun interface StartupDeadline {
    fun schedule(deadlineMs: Long, action: () -> Unit): () -> Unit
}
