/*
 * Persists snapshots for a single writer. open creates the directory if needed and holds an
 * exclusive lock on owner.lock. load reads state once and records its revision. commit writes the
 * next revision to state.json, then mirrors the durable part to the portable file. A blocked load
 * or a failed canonical write sets a flag that stops all later commits, so calls go open, load,
 * commits, then close.
 */
package dev.evrelix.android.storage

import dev.evrelix.core.DecodeResult
import dev.evrelix.core.StateCodec
import dev.evrelix.core.StateStore
import dev.evrelix.core.StoreCommit
import dev.evrelix.core.StoreLoad
import dev.evrelix.core.StoredSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID

/**
 * Only open constructs this, so the channel and its lock come from a successful tryLock and belong
 * to this instance until close.
 */
class AtomicAndroidStateStore private constructor(private val directory: File, private val portable: File, private val channel: FileChannel, private val lock: FileLock) : StateStore, AutoCloseable {
    /**
     * revision stays null when load found nothing, so the first commit must then carry revision 0;
     * blocked is never cleared once set.
     */
    private val canonical = File(directory, "state.json"); private var loaded=false; private var revision: Long? = null; private var blocked=false
    /**
     * Becomes false when state.json was saved but writing the portable copy threw.
     */
    var portableExportCurrent = true; private set
    /**
     * Set only when state.json decodes; stays null when state came from the portable file or was
     * missing.
     */
    var canonicalRevisionAtLoad: Long? = null; private set
    /**
     * A second load returns Blocked without reading and changes no fields.
     */
    override suspend fun load(): StoreLoad = withContext(Dispatchers.IO) { if (loaded) return@withContext StoreLoad.Blocked("already_loaded"); loaded = true
        // state.json always wins over the portable file when it exists. The portable fallback
        // builds a snapshot from the durable part alone. Any exception, including the size_limit
        // check, blocks the store.
        try { when { canonical.exists() -> decode(canonical).also { if (it is StoreLoad.Loaded) canonicalRevisionAtLoad = it.snapshot.revision }; portable.exists() -> StateCodec.decodeDurable(readBounded(portable)).let { when(it){ is DecodeResult.Decoded -> StoreLoad.Loaded(StoredSnapshot(durable = it.value)); is DecodeResult.Unsupported -> StoreLoad.Blocked("unsupported_schema"); is DecodeResult.Corrupt -> StoreLoad.Blocked("corrupt_state") } }; else -> StoreLoad.Missing }.also{ if(it is StoreLoad.Loaded) revision=it.snapshot.revision; if(it is StoreLoad.Blocked) blocked=true } } catch (e: Exception) { blocked=true; StoreLoad.Blocked("storage_read_failed") } }
    private fun decode(file: File): StoreLoad = when (val r = StateCodec.decodeRecoverable(readBounded(file))) { is DecodeResult.Decoded -> StoreLoad.Loaded(r.value); is DecodeResult.Unsupported -> StoreLoad.Blocked("unsupported_schema"); is DecodeResult.Corrupt -> StoreLoad.Blocked("corrupt_state") }
    /**
     * Compare-and-set: after loading revision 4, commit(4, rev 5) passes while commit(4, rev 6) or
     * commit(3, rev 5) fails. revision advances only after state.json is written, and a portable
     * failure still counts as Committed.
     */
    override suspend fun commit(expectedRevision: Long?, snapshot: StoredSnapshot): StoreCommit = withContext(Dispatchers.IO) { if (!loaded || blocked || !lock.isValid) return@withContext StoreCommit.Failed("store_not_writable"); if (expectedRevision != revision || snapshot.revision != (revision ?: -1L) + 1L) return@withContext StoreCommit.Failed("revision_conflict"); try { atomicWrite(canonical, StateCodec.encode(snapshot)); revision = snapshot.revision; portableExportCurrent = try { atomicWrite(portable, StateCodec.encodeDurable(snapshot.durable)); true } catch (e: Exception) { false }; StoreCommit.Committed } catch (e: Exception) { blocked=true; StoreCommit.Failed("storage_commit_failed") } }
    /**
     * The finally closes the channel even if release throws.
     */
    override fun close() { try{lock.release()} finally{channel.close()} }
    /**
     * A null tryLock means another holder owns owner.lock. The channel is closed before throwing
     * so the handle isn't left open.
     */
    companion object { fun open(directory: File, portable: File): AtomicAndroidStateStore { if(!directory.isDirectory&&!directory.mkdirs()) throw IllegalStateException("storage_directory_unavailable"); val channel=RandomAccessFile(File(directory,"owner.lock"),"rw").channel; val lock=try{channel.tryLock()} catch(e: Exception){null}; if(lock==null){channel.close(); throw IllegalStateException("writer_already_active")}; return AtomicAndroidStateStore(directory,portable,channel,lock)}
        private fun readBounded(file: File): String = BoundedStateFile.read(file)
        // Writes to a synced temp file, renames it over the target and syncs the directory; the temp file never outlives the call.
        private fun atomicWrite(target: File, text: String) { val parent = target.parentFile!!; check(parent.isDirectory || parent.mkdirs()); val pending = File(parent, ".pending-" + UUID.randomUUID())
            // After a successful move the pending file is gone, so the finally block only removes
            // leftovers from a failed write or move.
            try { FileOutputStream(pending).use { it.write(text.toByteArray(Charsets.UTF_8)); it.fd.sync() }; Files.move(pending.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); FileChannel.open(parent.toPath(), StandardOpenOption.READ).use { it.force(true) } } finally { if (pending.exists()) pending.delete() } } }
}
