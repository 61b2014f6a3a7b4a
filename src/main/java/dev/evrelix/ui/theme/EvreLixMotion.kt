/*
 * Holds compile-time Int durations; MascotMs, at 7,000, is the longest.
 */
package dev.evrelix.ui.theme

object EvreLixMotion {
    const val StateColorMs: Int = 250
    const val MeterMs: Int = 500
    const val MascotMs: Int = 7_000
    const val ScreenMs: Int = 320
}
