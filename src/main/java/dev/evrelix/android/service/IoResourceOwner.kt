package dev.evrelix.android.service

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** One-shot owner for an I/O resource created on a given dispatcher and closed with the owner. */
class IoResourceOwner<T : AutoCloseable> : AutoCloseable {
    private val acquired = AtomicBoolean(false)
    private val resource = AtomicReference<T?>(null)
    private val closed = AtomicBoolean(false)

    suspend fun acquire(dispatcher: CoroutineDispatcher, factory: () -> T): T {
        // The flag is set before the factory runs, so a second call fails even if the first
        // factory threw.
        if (!acquired.compareAndSet(false, true)) error("resource_already_acquired")
        return withContext(dispatcher) {
            // A close that came while the factory ran closes the new resource too.
            factory().also { resource.set(it); if (closed.get()) close() }
        }
    }

    override fun close() {
        // Clearing before closing means repeated close calls close the resource at most once.
        closed.set(true)
        resource.getAndSet(null)?.close()
    }
}
