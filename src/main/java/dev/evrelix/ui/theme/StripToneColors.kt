/*
 * Holds the background, border and icon Compose colors for one strip tone.
 */
package dev.evrelix.ui.theme

import androidx.compose.ui.graphics.Color

data class StripToneColors(
    val background: Color,
    val border: Color,
    val icon: Color
)
