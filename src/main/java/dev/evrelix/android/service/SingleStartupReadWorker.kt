/*
 * Lets at most one submitted work run at a time, using a busy flag that is released when the work
 * finishes or when execute throws.
 */
package dev.evrelix.android.service

import java.util.concurrent.atomic.AtomicBoolean

/** At most one Android startup-read worker may run at a time. */
class SingleStartupReadWorker(
    private val execute: ((() -> Unit) -> Unit),
) : StartupReadWorker {
    private val busy = AtomicBoolean(false)

    override fun submit(work: () -> Unit): Boolean {
        // A submit made while busy is refused with false, and execute is not called.
        if (!busy.compareAndSet(false, true)) return false
        return try {
            execute {
                try {
                    work()
                } finally {
                    busy.set(false)
                }
            }
            true
        } catch (_: RuntimeException) {
            busy.set(false)
            false
        }
    }
}
