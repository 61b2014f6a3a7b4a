package dev.evrelix.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colour tokens that sit outside the palettes.
 */
internal object ColorTokens {
    val darkOnPrimary: Color = Color(0xFF0B3B35)
}
