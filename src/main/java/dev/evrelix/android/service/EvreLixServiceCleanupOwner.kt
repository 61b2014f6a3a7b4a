package dev.evrelix.android.service

/** Runs the service's owner cleanup. */
internal class EvreLixServiceCleanupOwner(
    private val service: EvreLixService,
) {
    /**
     * A suspending operator, so the instance can be called like a function.
     */
    suspend operator fun invoke() {
        service.cleanupOwner()
    }
}
