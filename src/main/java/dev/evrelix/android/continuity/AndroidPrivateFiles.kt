/*
 * Reads, writes and deletes UTF-8 files while catching every exception, so callers see only null,
 * false or nothing; writes go through a synced temporary file atomically moved over the target.
 */
package dev.evrelix.android.continuity

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

object AndroidPrivateFiles {
    private const val MAX_BYTES = 64 * 1024

    fun read(file: File): String? {
        return try {
            // Non-regular files and files over 64 KiB read as absent.
            if (!file.isFile || file.length() > MAX_BYTES) return null
            file.inputStream().use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (_: Exception) {
            null
        }
    }

    fun write(file: File, text: String): Boolean {
        val parent = file.parentFile ?: return false
        // Same directory as the target so the atomic move stays within one file system.
        val temporary = File(parent, ".pending-${UUID.randomUUID()}")
        return try {
            if (!parent.isDirectory && !parent.mkdirs()) return false
            temporary.outputStream().use {
                it.write(text.toByteArray(Charsets.UTF_8))
                it.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            true
        } catch (_: Exception) {
            false
        } finally {
            // Removes the temporary file when any step before or during the move failed.
            if (temporary.exists()) temporary.delete()
        }
    }

    fun delete(file: File) {
        try {
            if (file.exists()) file.delete()
        } catch (_: Exception) {}
    }

    fun lines(text: String?): List<String>? =
        text?.trimEnd('\n', '\r')?.split('\n')
}
