/*
 * Reports whether the user's storage is unlocked, treating a RuntimeException as locked; available
 * gives the same answer.
 */
package dev.evrelix.android.service

import android.content.Context
import android.os.UserManager

object AndroidStartupAccess {
    fun unlocked(context: Context): Boolean = try { context.getSystemService(UserManager::class.java).isUserUnlocked } catch (_: RuntimeException) { false }
    fun available(context: Context): Boolean = unlocked(context)
}
