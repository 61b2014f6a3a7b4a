/*
 * Saves AndroidScreenEvidence as three lines, one per field, and reads them back, with '-'
 * standing for null.
 */
package dev.evrelix.android.continuity

import java.io.File

class AndroidScreenEvidenceStore(private val file: File) {
    fun read(): AndroidScreenEvidence {
        val lines = AndroidPrivateFiles.lines(AndroidPrivateFiles.read(file))
            ?: return AndroidScreenEvidence()
        val parts = lines.map { it.trim() }
        // A missing file or a line count other than three gives all-null evidence.
        if (parts.size != 3) return AndroidScreenEvidence()
        return AndroidScreenEvidence(
            epoch = parts[0].takeIf { it.isNotEmpty() && it != "-" },
            quietSinceMonotonicMs = parts[1].toLongOrNull(),
            lastPresentMonotonicMs = parts[2].toLongOrNull(),
        )
    }

    fun write(evidence: AndroidScreenEvidence) {
        val text = buildString {
            // Example: null, 500, null becomes "-\n500\n-\n"; lines drops the final break, leaving
            // three lines.
            append(evidence.epoch ?: "-").append('\n')
            append(evidence.quietSinceMonotonicMs ?: "-").append('\n')
            append(evidence.lastPresentMonotonicMs ?: "-").append('\n')
        }
        AndroidPrivateFiles.write(file, text)
    }
}
