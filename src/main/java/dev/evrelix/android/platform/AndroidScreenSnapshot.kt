/*
 * Screen-interactive and keyguard-locked flags read at one moment.
 */
package dev.evrelix.android.platform

data class AndroidScreenSnapshot(
    val interactive: Boolean,
    val locked: Boolean,
)
