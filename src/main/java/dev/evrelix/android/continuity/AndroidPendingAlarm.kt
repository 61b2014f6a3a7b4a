/*
 * Stores one pending deadline in a private file tagged with a nonce and returns it once, through
 * consume, only to a caller holding the same nonce; each write replaces the previous one.
 */
package dev.evrelix.android.continuity

import dev.evrelix.core.DeadlineKind
import java.io.File

class AndroidPendingAlarm(private val file: File) {
    fun write(deadline: PersistedDeadline, nonce: String): Boolean {
        // Seven '|'-separated fields with the nonce first; exact is not stored, so consumed
        // deadlines get its default false.
        val text = buildString {
            append(nonce).append('|')
            append(deadline.kind.name).append('|').append(deadline.cycleId).append('|')
                .append(deadline.generation).append('|').append(deadline.epoch).append('|')
                .append(deadline.atMonotonicMs).append('|').append(deadline.atUtcMs).append('\n')
        }
        return AndroidPrivateFiles.write(file, text)
    }

    fun consume(nonce: String?): PersistedDeadline? {
        if (nonce.isNullOrBlank()) return null
        val text = AndroidPrivateFiles.read(file)?.trim() ?: return null
        val parts = text.split('|')
        if (parts.size != 7 || parts[0] != nonce) return null
        // Deleted as soon as the nonce matches, before parsing, so even a malformed entry is
        // consumed once.
        AndroidPrivateFiles.delete(file)
        val kind = DeadlineKind.entries.firstOrNull { it.name == parts[1] } ?: return null
        return PersistedDeadline(
            kind = kind,
            cycleId = parts[2].toLongOrNull() ?: return null,
            generation = parts[3].toLongOrNull() ?: return null,
            epoch = parts[4],
            atMonotonicMs = parts[5].toLongOrNull() ?: return null,
            atUtcMs = parts[6].toLongOrNull() ?: return null,
        )
    }

    fun clear() = AndroidPrivateFiles.delete(file)
}
