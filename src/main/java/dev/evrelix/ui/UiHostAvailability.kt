/*
 * Flags whether controls and settings are usable, with optional reason and recovery text.
 */
package dev.evrelix.ui

data class UiHostAvailability(
    val controlsAvailable: Boolean,
    val settingsAvailable: Boolean,
    val reason: String? = null,
    val recoveryLabel: String? = null,
)
