/*
 * Turns the device boot count into an epoch string and keeps a two-line file holding the last
 * count and epoch seen.
 */
package dev.evrelix.android.continuity

import java.io.File

internal class AndroidContinuityLedger(
    private val file: File,
    private val bootCount: () -> Long?,
) {
    // The epoch is derived from the device boot count; without a usable count the epoch is conservative.
    fun resolve(): AndroidEpoch {
        val current = try { bootCount() } catch (_: Exception) { null }
            ?: return AndroidEpoch.Conservative
        if (current < 0) return AndroidEpoch.Conservative
        // For example, a boot count of 7 gives "boot:7".
        val epoch = "boot:$current"
        val stored = AndroidPrivateFiles.lines(AndroidPrivateFiles.read(file))
            ?.takeIf { it.size == 2 }
            ?.let {
                val storedBoot = it[0].trim().toLongOrNull()
                val storedEpoch = it[1].trim()
                // A stored pair counts only if its epoch line matches its count line; otherwise it
                // is treated as absent and rewritten.
                if (storedBoot == null || storedBoot < 0L || storedEpoch != "boot:$storedBoot") null
                else storedBoot to storedEpoch
            }
        if (stored == null || stored.first != current) {
            AndroidPrivateFiles.write(file, "$current\n$epoch\n")
        }
        // The returned epoch comes from the current count alone; the file only records it.
        return AndroidEpoch.Established(epoch)
    }
}
