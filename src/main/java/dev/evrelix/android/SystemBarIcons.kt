/*
 * Icon tones chosen by systemBarIcons for the status and navigation bars.
 */
package dev.evrelix.android

internal data class SystemBarIcons(val status: BarIconTone, val navigation: BarIconTone)
