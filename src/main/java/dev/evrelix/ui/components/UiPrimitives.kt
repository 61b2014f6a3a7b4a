package dev.evrelix.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixColors

/**
 * Whether the focus ring is gated on keyboard input. When `true`, the ring is
 * drawn only while the input mode is [InputMode.Keyboard]; when `false` (the
 * default), the ring is drawn whenever the element is focused.
 */
val LocalKeyboardFocusRing: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Draws the EvreLix focus ring outside the receiver while focused. The ring is
 * drawn in [drawBehind] so it never resizes the control. If
 * [LocalKeyboardFocusRing] is `true`, it renders only when the input mode is
 * [InputMode.Keyboard].
 *
 * [circular] draws a capsule/circle ring for pill-shaped targets; otherwise the
 * ring mirrors [cornerRadius], grown by the ring offset.
 */
@Composable
fun Modifier.evreLixFocusRing(
    interactionSource: MutableInteractionSource,
    circular: Boolean = false,
    cornerRadius: Dp = EvreLixDimens.focusRadius,
    color: Color = LocalEvreLixColors.current.focus,
): Modifier {
    val isFocused = interactionSource.collectIsFocusedAsState()
    // When the local is false, the check stops early and the input mode never gates the ring.
    val inputModeAllowsRing =
        !LocalKeyboardFocusRing.current || LocalInputModeManager.current.inputMode == InputMode.Keyboard
    val showRing = isFocused.value && inputModeAllowsRing
    val ringWidth = EvreLixDimens.focusWidth
    val ringOffset = EvreLixDimens.focusOffset
    // showRing is a key, so a change in focus or input mode builds a new lambda, and drawBehind
    // redraws with it.
    val drawRing: DrawScope.() -> Unit = remember(showRing, ringOffset, ringWidth, circular, cornerRadius, color) {
        {
            if (showRing) {
                // The stroke is centred on its path, so adding half the width keeps the ring's
                // inner edge exactly ringOffset outside the control. For example, a 2dp offset and
                // 2dp width give a 3dp outset, and the stroke covers 2dp to 4dp outside.
                val outset = ringOffset + ringWidth / 2f
                val o = outset.toPx()
                // Half the shorter side plus the outset gives a capsule. For a 100x40px target
                // with o = 6px, the radius is 26px, half of the grown 52px height.
                val radius = if (circular) size.minDimension / 2f + o else cornerRadius.toPx() + o
                drawRoundRect(
                    color = color,
                    topLeft = Offset(-o, -o),
                    size = Size(size.width + 2 * o, size.height + 2 * o),
                    cornerRadius = CornerRadius(radius, radius),
                    style = Stroke(width = ringWidth.toPx()),
                )
            }
        }
    }
    return drawBehind(drawRing)
}

/**
 * Semantic status regions that must announce changes without stealing focus.
 */
fun Modifier.politeStatus(): Modifier =
    semantics { liveRegion = LiveRegionMode.Polite }

/**
 * Elevation-free filled card: draws the [color] fill in [shape], clips the
 * content to rounded corners, and strokes an optional [border] on top.
 */
@Composable
fun SurfaceCard(
    color: Color,
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    border: BorderStroke? = null,
    contentColor: Color = LocalContentColor.current,
    content: @Composable () -> Unit,
) {
    // The border width and radius turn into pixels at draw time, so only these three values need
    // to be keys.
    val drawCard: ContentDrawScope.() -> Unit = remember(color, shape, border) {
        {
            drawCardFill(color, shape)
            // Draw the content clipped to a real rounded-corner path. The
            // ContentDrawScope is a Density, so the corner radius resolves in
            // pixels without needing a CornerBasedShape.
            if (shape is RoundedCornerShape) {
                // All four corners take the top-start radius, resolved against the current size.
                val radius = shape.topStart.toPx(size, this)
                val outline = Path().apply {
                    addRoundRect(
                        RoundRect(
                            left = 0f,
                            top = 0f,
                            right = size.width,
                            bottom = size.height,
                            cornerRadius = CornerRadius(radius, radius),
                        ),
                    )
                }
                // Only the content is clipped. The fill was already drawn to the same radius.
                val contentScope = this
                clipPath(outline) { contentScope.drawContent() }
            } else {
                drawContent()
            }
            // Stroke the border on top of the content so it reads.
            drawCardBorder(border, shape)
        }
    }
    Box(modifier = modifier.drawWithContent(drawCard), contentAlignment = Alignment.TopStart) {
        @Suppress("DEPRECATION")
        CompositionLocalProvider(LocalContentColor provides contentColor, content = content)
    }
}

private fun DrawScope.drawCardFill(color: Color, shape: Shape) {
    // Any shape that is not a RoundedCornerShape fills as a plain rectangle.
    if (shape is RoundedCornerShape) {
        val radius = shape.topStart.toPx(size, this)
        drawRoundRect(color = color, cornerRadius = CornerRadius(radius, radius))
    } else {
        drawRect(color = color)
    }
}

private fun DrawScope.drawCardBorder(border: BorderStroke?, shape: Shape) {
    if (border == null) return
    // The stroke is centred on the box edge, so half of the border width lies outside the bounds.
    val strokeStyle = Stroke(width = border.width.toPx())
    // This uses the same radius rule as the fill, so the border follows its corners.
    if (shape is RoundedCornerShape) {
        val radius = shape.topStart.toPx(size, this)
        drawRoundRect(
            brush = border.brush,
            cornerRadius = CornerRadius(radius, radius),
            style = strokeStyle,
        )
    } else {
        drawRect(brush = border.brush, style = strokeStyle)
    }
}
