/*
 * Reads the device boot count from global settings, giving null whenever the read throws.
 */
package dev.evrelix.android.continuity

import android.content.Context
import android.provider.Settings

internal object AndroidBootCounts {
    fun read(context: Context): Long? = try {
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT).toLong()
    } catch (_: Exception) {
        null
    }
}
