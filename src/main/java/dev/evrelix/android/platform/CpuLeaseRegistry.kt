package dev.evrelix.android.platform

/** Owns CPU leases and closes each of them at most once. */
class CpuLeaseRegistry<T : CpuLease> : AutoCloseable {
    private val leases = mutableSetOf<T>()

    fun track(lease: T) {
        leases += lease
    }

    fun release(lease: T) {
        // A lease that is untracked or already released is not closed again.
        if (leases.remove(lease)) LeaseCloser.close(lease)
    }

    override fun close() {
        // Clearing before closing means a later release finds nothing and closes nothing twice.
        val owned = leases.toList()
        leases.clear()
        owned.forEach { lease ->
            try {
                LeaseCloser.close(lease)
            } catch (e: RuntimeException) {
            }
        }
    }
}
