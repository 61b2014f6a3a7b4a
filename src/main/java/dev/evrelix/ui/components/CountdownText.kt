package dev.evrelix.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.evrelix.ui.theme.LocalEvreLixTypography

/**
 * Sets itself to the largest size that fits the width, so the timer stays as big as it
 * can be on a single line. [tight] and [compact] start from smaller sizes. [color]
 * defaults to `onSurface`.
 */
@Composable
fun CountdownText(
    value: String,
    compact: Boolean = false,
    tight: Boolean = false,
    color: Color = MaterialTheme.colors.onSurface,
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val timer = LocalEvreLixTypography.current.timer
    val start = if (tight) 54 else if (compact) 58 else 84
    // Width is capped at 256dp.
    BoxWithConstraints(Modifier.widthIn(max = 256.dp).fillMaxWidth()) {
        val maxWidthPx = with(density) { maxWidth.roundToPx() }
        // Candidates drop by 6 from start and stop at the last step at or above 16. From 84 that
        // is 84, 78, … 18, so 16 is never tried. From 58 the steps end exactly at 16.
        val sizes = (start downTo 16 step 6)
        // Falls back to the smallest candidate when nothing fits. Single-line, non-wrapping text
        // then runs past the width.
        val size = sizes.firstOrNull { candidate ->
            val laid = measurer.measure(
                value,
                style = timer.copy(
                    fontSize = candidate.sp,
                    letterSpacing = (candidate * -0.055f).sp,
                    lineHeight = (candidate * 0.95f).sp,
                ),
            )
            laid.size.width <= maxWidthPx
        } ?: sizes.last()
        // The style must match the measured one exactly, or the chosen size may no longer fit. At
        // 84 that means letter spacing -4.62sp and line height 79.8sp.
        Text(
            text = value,
            modifier = Modifier.fillMaxWidth(),
            style = timer.copy(
                fontSize = size.sp,
                letterSpacing = (size * -0.055f).sp,
                lineHeight = (size * 0.95f).sp,
            ),
            color = color,
            maxLines = 1,
            softWrap = false,
        )
    }
}
