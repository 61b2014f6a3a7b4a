/*
 * Tracks whether a started service instance still owes a stop, and carries out that cleanup when
 * asked. The lifecycle callbacks only set flags. reject marks cleanup as requested and then calls
 * reconcile. reconcile stops the latest start id and closes the idle actor once nothing is bound.
 * After destroyFrameworkInstance, every other method does nothing or returns DESTROYED.
 */
package dev.evrelix.android.service

class AndroidStartedDemand(
    private val stopLatest: (Int) -> Boolean,
    private val closeIdleActor: () -> Unit,
    private val retryStop: () -> Unit,
) {
    private var cleanupRequested = false
    private var actorClosed = false
    private var stopped = true
    private var latestId: Int? = null
    var destroyed = false
        private set

    fun delivered(startId: Int) {
        if (destroyed) return
        latestId = startId
        stopped = false
    }

    fun admittedForeground() {
        if (destroyed) return
        cleanupRequested = false
        stopped = false
    }

    fun stoppedExplicitly() {
        if (destroyed) return
        cleanupRequested = true
        stopped = true
    }

    fun destroyFrameworkInstance() {
        destroyed = true
        cleanupRequested = false
        stopped = true
        latestId = null
    }

    fun reject(foregroundEnabled: Boolean, pendingLegitimateStart: Boolean, bound: Boolean): StartedCleanup {
        if (destroyed) return StartedCleanup.DESTROYED
        cleanupRequested = true
        return reconcile(foregroundEnabled, pendingLegitimateStart, bound)
    }

    fun reconcile(foregroundEnabled: Boolean, pendingLegitimateStart: Boolean, bound: Boolean): StartedCleanup {
        if (destroyed) return StartedCleanup.DESTROYED
        if (!cleanupRequested) return StartedCleanup.NONE
        if (foregroundEnabled || pendingLegitimateStart) return StartedCleanup.PRESERVED
        // Only the newest start id is stopped. If stopLatest returns false, retryStop is called
        // and stopped stays false, so a later reconcile tries again. Example: after delivered(3),
        // reject(false, false, false) calls stopLatest(3); when that returns true, the result is
        // STOPPED.
        latestId?.takeIf { !stopped }?.let { id -> if (!stopLatest(id)) { retryStop(); return StartedCleanup.WAITING_FOR_LATEST }; stopped = true }
        // actorClosed is never reset, so closeIdleActor runs at most once per instance, and only
        // while unbound.
        if (!bound && !actorClosed) {
            actorClosed = true
            closeIdleActor()
        }
        return StartedCleanup.STOPPED
    }
}
