package dev.evrelix.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Private, so these colour tokens are visible only within this file.
 */
private object ColorTokens {
    val DarkOnPrimary: Color = Color(0xFF0B3B35)
}
