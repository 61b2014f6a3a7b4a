/*
 * Wraps the atomic store so that the first load result is kept and returned on every later load.
 * Commits and close go straight to the inner store. When that first result is a loaded snapshot,
 * gap-rest evidence is computed once from it, using the epoch, screen evidence and rest deadline
 * given at construction.
 */
package dev.evrelix.android.storage

import dev.evrelix.android.continuity.AndroidEpoch
import dev.evrelix.android.continuity.AndroidGapRestEvidence
import dev.evrelix.android.continuity.AndroidScreenEvidence
import dev.evrelix.android.continuity.PersistedDeadline
import dev.evrelix.core.GapRestProof
import dev.evrelix.core.StateStore
import dev.evrelix.core.StoreCommit
import dev.evrelix.core.StoreLoad
import dev.evrelix.core.StoredSnapshot
import java.util.concurrent.CancellationException

/** Caches the first load from [inner], derives Android gap-rest evidence from it, and passes commits to [inner]. */
class AndroidRecoveryStore(
    val inner: AtomicAndroidStateStore,
    private val epoch: AndroidEpoch,
    private val quiet: AndroidScreenEvidence,
    private val screenQuietNow: Boolean,
    private val restDeadline: PersistedDeadline?,
) : StateStore, AutoCloseable {
    /**
     * Stays null until a load returns. A Blocked result is kept too, so a failed load is not
     * retried.
     */
    private var loaded: StoreLoad? = null

    /** Gap-rest evidence derived from the loaded snapshot, if any. */
    var gapRest: GapRestProof? = null
        private set

    val portableExportCurrent: Boolean get() = inner.portableExportCurrent
    val canonicalRevisionAtLoad: Long? get() = inner.canonicalRevisionAtLoad

    override suspend fun load(): StoreLoad = loaded ?: try {
        inner.load()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        StoreLoad.Blocked("load_exception")
    }.also {
        if (it is StoreLoad.Loaded) {
            gapRest = AndroidGapRestEvidence.evaluate(
                it.snapshot,
                epoch,
                quiet,
                screenQuietNow,
                restDeadline,
            )
        }
        loaded = it
    }

    override suspend fun commit(expectedRevision: Long?, snapshot: StoredSnapshot): StoreCommit =
        inner.commit(expectedRevision, snapshot)

    override fun close() = inner.close()
}
