/*
 * Outcomes of the startup read: absent, decoded, or unreadable with a reason code.
 */
package dev.evrelix.android.storage

sealed interface CanonicalStartupState { data object Missing: CanonicalStartupState; data class Known(val revision: Long, val enabled: Boolean): CanonicalStartupState; data class Blocked(val reason: String): CanonicalStartupState }
