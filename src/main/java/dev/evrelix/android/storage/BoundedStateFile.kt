/*
 * Reads a whole file as UTF-8 text, refusing anything over 4 MiB.
 */
package dev.evrelix.android.storage

import java.io.ByteArrayOutputStream
import java.io.File

object BoundedStateFile { private const val MAX_BYTES = 4 * 1024 * 1024
    /**
     * Size is checked before and during reading, since the file can grow after length(). Either
     * breach throws IllegalArgumentException("size_limit").
     */
    fun read(file: File): String { require(file.length() <= MAX_BYTES) { "size_limit" }; return file.inputStream().use { input -> val out = ByteArrayOutputStream(); val buffer = ByteArray(DEFAULT_BUFFER_SIZE); while (true) { val count = input.read(buffer); if (count < 0) break; require(out.size() + count <= MAX_BYTES) { "size_limit" }; out.write(buffer, 0, count) }; out.toString(Charsets.UTF_8.name()) } }
}
