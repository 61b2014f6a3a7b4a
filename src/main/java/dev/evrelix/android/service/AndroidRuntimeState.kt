/*
 * An immutable snapshot of runtime state: an optional app state and issue, plus two flags that
 * default to false.
 */
package dev.evrelix.android.service

import dev.evrelix.core.AppState

data class AndroidRuntimeState(
    val state: AppState? = null,
    val issue: String? = null,
    val settingsWritable: Boolean = false,
    val recoveryAvailable: Boolean = false,
)
