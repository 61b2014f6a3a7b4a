/*
 * Exposes the runtime state as a StateFlow, the current time point, and an entry point for
 * commands.
 */
package dev.evrelix.android.service

import dev.evrelix.core.TimePoint
import kotlinx.coroutines.flow.StateFlow

interface AndroidController {
    val state: StateFlow<AndroidRuntimeState>
    fun now(): TimePoint
    fun command(command: AndroidCommand)
}
