/*
 * Treats a present portable file without the engine's state.json as a backup restore.
 */
package dev.evrelix.android.continuity

import java.io.File

object AndroidRestoreDetector {
    fun restoredFromBackup(engineDirectory: File, portable: File): Boolean =
        !File(engineDirectory, "state.json").isFile &&
            portable.isFile
}
