/*
 * Releases a lease of any supported kind by its runtime type, and throws for any other type;
 * CpuLeaseRegistry calls it from release and close.
 */
package dev.evrelix.android.platform

import android.content.res.TypedArray

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

object LeaseCloser {
    fun close(lease: Any) {
        // AutoCloseable is checked first, so an executor that is also closeable is closed rather
        // than shut down.
        when (lease) {
            is AutoCloseable -> lease.close()
            is ExecutorService -> lease.shutdown {
                lease.shutdownNow()
            }
            is TypedArray -> lease.recycle()
            else -> fail()
        }
    }

    /** Waits for termination; the first interruption forces shutdown and is restored afterwards. */
    private fun ExecutorService.shutdown(onInterrupted: () -> Unit) {
        if (this === ForkJoinPool.commonPool() || isTerminated) return
        shutdown()
        var interrupted = false
        while (!isTerminated) {
            try {
                awaitTermination(1, TimeUnit.DAYS)
            } catch (e: InterruptedException) {
                // Only the first interruption calls onInterrupted, which runs shutdownNow; later
                // ones just keep waiting.
                if (!interrupted) {
                    onInterrupted()
                    interrupted = true
                }
            }
        }
        // Restores the interrupt flag that the catch swallowed, so callers still see it.
        if (interrupted) Thread.currentThread().interrupt()
    }

    private fun fail(): Nothing =
        throw IllegalArgumentException()
}
