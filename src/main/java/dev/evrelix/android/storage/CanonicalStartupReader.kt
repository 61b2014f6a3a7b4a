/*
 * Reads state.json from a directory without taking the writer lock, reporting its revision and
 * enabled intent or why it can't be used.
 */
package dev.evrelix.android.storage

import dev.evrelix.core.DecodeResult
import dev.evrelix.core.StateCodec
import java.io.File

object CanonicalStartupReader {
    /**
     * Any exception, such as an oversize file, becomes Blocked("canonical_read_failed"). The
     * portable file is never consulted here.
     */
    fun read(directory: File): CanonicalStartupState = try {
        val canonical = File(directory, "state.json")
        if (!canonical.exists()) CanonicalStartupState.Missing
        else when (val result = StateCodec.decodeRecoverable(BoundedStateFile.read(canonical))) {
            is DecodeResult.Decoded -> CanonicalStartupState.Known(result.value.revision, result.value.durable.enabledIntent)
            is DecodeResult.Unsupported -> CanonicalStartupState.Blocked("unsupported_schema")
            is DecodeResult.Corrupt -> CanonicalStartupState.Blocked("corrupt_state")
        }
    } catch (e: Exception) { CanonicalStartupState.Blocked("canonical_read_failed") }
}
