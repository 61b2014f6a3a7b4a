package dev.evrelix.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One badge's palette: a [background] plus an [ink] colour for the
 * marks drawn on top of it.
 */
data class BadgeColors(
    val background: Color,
    val ink: Color,
)
