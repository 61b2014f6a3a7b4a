/*
 * Gives each of four strip tones its own StripToneColors set.
 */
package dev.evrelix.ui.theme

data class StripPalette(
    val on: StripToneColors,
    val pause: StripToneColors,
    val off: StripToneColors,
    val notify: StripToneColors
)
