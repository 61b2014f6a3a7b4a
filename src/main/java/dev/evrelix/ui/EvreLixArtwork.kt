/*
 * Draws the app's small icons and illustrations with Compose. Symbol and ExerciseArt set
 * coordinates on a fixed grid of 24 and 72 units, scale that grid to whatever size the Canvas
 * gets, and clear semantics so screen readers skip the drawings. The badge extensions give each
 * badge a threshold and a category. CapybaraIllustration and BadgeArtwork only choose arguments
 * and hand the drawing to Mascot and BadgeMedallion.
 */
package dev.evrelix.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.artwork.BadgeMedallion
import dev.evrelix.ui.artwork.Mascot
import dev.evrelix.ui.artwork.MascotPose
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun Symbol(symbol: UiSymbol, modifier: Modifier = Modifier, color: Color = MaterialTheme.colors.primary) {
    // A size set in the caller's modifier comes earlier in the chain, so it takes precedence over
    // this 24 dp default; the empty clearAndSetSemantics block hides the icon from accessibility
    // services.
    Canvas(modifier.size(24.dp).clearAndSetSemantics { }) {
        // Each axis is scaled on its own, so a non-square canvas stretches the icon; a 48 by 36
        // canvas gives scales of 2 and 1.5.
        val scaleX = size.width / 24f; val scaleY = size.height / 24f
        // The pivot is the origin so that grid point (0, 0) stays at the canvas's top left corner.
        withTransform({ scale(scaleX, scaleY, pivot = Offset.Zero) }) {
            // The width is in grid units and scales with the icon, so it matches the width the
            // line helper uses.
            val stroke = Stroke(width = 1.8f, cap = StrokeCap.Round)
            when (symbol) {
                UiSymbol.CLOCK -> { drawCircle(color, radius = 9f, center = Offset(12f, 12f), style = stroke); line(color, 12f, 6f, 12f, 12f); line(color, 12f, 12f, 16f, 14f) }
                // No style is passed, so the triangle is filled rather than outlined.
                UiSymbol.PLAY -> drawPath(Path().apply { moveTo(8f, 5f); lineTo(19f, 12f); lineTo(8f, 19f); close() }, color)
                UiSymbol.MEDAL -> { drawCircle(color, radius = 6f, center = Offset(12f, 9f), style = stroke); line(color, 8f, 14f, 6f, 22f); line(color, 16f, 14f, 18f, 22f); line(color, 6f, 22f, 12f, 19f); line(color, 18f, 22f, 12f, 19f) }
                // With inner .78 the polygon has 32 vertices that alternate between radius 10 and
                // 7.8, which draws a toothed ring around the 3-unit hub.
                UiSymbol.SETTINGS -> { drawPath(polygon(16, 10f, Offset(12f, 12f), inner = .78f), color, style = stroke); drawCircle(color, radius = 3f, center = Offset(12f, 12f), style = stroke) }
                UiSymbol.PAUSE -> { line(color, 8f, 5f, 8f, 19f); line(color, 16f, 5f, 16f, 19f) }
                UiSymbol.INFO -> { drawCircle(color, radius = 9f, center = Offset(12f, 12f), style = stroke); line(color, 12f, 11f, 12f, 17f); drawCircle(color, radius = 1.2f, center = Offset(12f, 7f)) }
                UiSymbol.CHECK -> { line(color, 4f, 12f, 10f, 18f); line(color, 10f, 18f, 21f, 6f) }
                // A start of 180 and a sweep of 180 draw the upper half of an oval spanning y 2 to
                // 17, so the shackle ends at y 9.5, just above the body's top edge at y 10.
                UiSymbol.LOCK -> { drawRoundRect(color, topLeft = Offset(5f, 10f), size = Size(14f, 12f), cornerRadius = CornerRadius(3f, 3f), style = stroke); drawArc(color, 180f, 180f, false, topLeft = Offset(8f, 2f), size = Size(8f, 15f), style = stroke) }
                UiSymbol.WINDOW -> { drawRoundRect(color, topLeft = Offset(3f, 3f), size = Size(18f, 18f), cornerRadius = CornerRadius(3f, 3f), style = stroke); line(color, 12f, 3f, 12f, 21f); line(color, 3f, 12f, 21f, 12f) }
                // In Compose angles run clockwise from the positive x axis, so 0 through 180 draws
                // the lower half of each 8-unit circle.
                UiSymbol.EYES -> { drawArc(color, 0f, 180f, false, topLeft = Offset(2f, 6f), size = Size(8f, 8f), style = stroke); drawArc(color, 0f, 180f, false, topLeft = Offset(14f, 6f), size = Size(8f, 8f), style = stroke) }
                UiSymbol.ARROW_LEFT -> { line(color, 20f, 12f, 4f, 12f); line(color, 4f, 12f, 10f, 6f); line(color, 4f, 12f, 10f, 18f) }
                UiSymbol.CHEVRON -> { line(color, 7f, 9f, 12f, 14f); line(color, 12f, 14f, 17f, 9f) }
                UiSymbol.USER -> { drawCircle(color, radius = 3.5f, center = Offset(12f, 7.5f), style = stroke); drawArc(color, 180f, 180f, false, topLeft = Offset(5f, 13f), size = Size(14f, 9f), style = stroke) }
                UiSymbol.LEAF -> { drawPath(Path().apply { moveTo(5f, 18f); cubicTo(4f, 9f, 10f, 4f, 20f, 4f); cubicTo(20f, 14f, 14f, 20f, 5f, 18f); close() }, color, style = stroke); line(color, 4f, 21f, 15f, 10f) }
                UiSymbol.CLOSE -> { line(color, 7f, 7f, 17f, 17f); line(color, 17f, 7f, 7f, 17f) }
                UiSymbol.BELL -> { drawPath(Path().apply { moveTo(6f, 17f); lineTo(18f, 17f); cubicTo(16.5f, 15f, 16.5f, 13f, 16.5f, 10f); cubicTo(16.5f, 6f, 14f, 4f, 12f, 4f); cubicTo(10f, 4f, 7.5f, 6f, 7.5f, 10f); cubicTo(7.5f, 13f, 7.5f, 15f, 6f, 17f); close() }, color, style = stroke); drawLine(color, Offset(10f, 20f), Offset(14f, 20f), strokeWidth = 1.8f, cap = StrokeCap.Round) }
            }
        }
    }
}

/**
 * Fixes the width at 1.8 and uses a round cap so that plain strokes match the Stroke style in
 * Symbol.
 */
private fun DrawScope.line(color: Color, x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(color,
    Offset(x1, y1), Offset(x2, y2), strokeWidth = 1.8f, cap = StrokeCap.Round)

@Composable
fun ExerciseArt(exercise: ExerciseCard, modifier: Modifier = Modifier) {
    Canvas(modifier.clearAndSetSemantics { }) {
        // This uses the same scaling as Symbol, but on a 72-unit grid.
        val scaleX = size.width / 72f; val scaleY = size.height / 72f
        withTransform({ scale(scaleX, scaleY, pivot = Offset.Zero) }) {
            val ink = Color(0xff27665c); val muted = Color(0xff9ddccb); val background = Color(0xffe3f3ea)
            drawRoundRect(background, size = Size(72f, 72f), cornerRadius = CornerRadius(20f, 20f))
            when (exercise) {
                ExerciseCard.LOOK_FAR, ExerciseCard.NEAR_FAR -> {
                    drawRoundRect(Color(0xffcae6f0), topLeft = Offset(13f, 13f), size = Size(46f, 44f), cornerRadius = CornerRadius(5f, 5f))
                    drawPath(Path().apply { moveTo(14f, 48f); quadraticTo(36f, 18f, 59f, 47f); lineTo(59f, 57f); lineTo(14f, 57f); close() }, muted)
                    drawCircle(Color(0xfff6cc59), 6f, Offset(46f, 26f))
                    // The frame is stroked after the sky, hill and sun, so its outline lies on top
                    // of their edges.
                    drawRoundRect(ink, topLeft = Offset(13f, 13f), size = Size(46f, 44f), cornerRadius = CornerRadius(5f, 5f), style = Stroke(width = 2.5f))
                    // LOOK_FAR splits the frame with a vertical bar; NEAR_FAR instead adds a near
                    // circle and a two-headed arrow at y 63, below the frame but inside the grid.
                    if (exercise == ExerciseCard.LOOK_FAR) drawLine(ink, Offset(36f, 14f), Offset(36f, 56f), strokeWidth = 2.5f)
                    else { drawCircle(ink, radius = 7f, center = Offset(20f, 49f)); drawLine(ink, Offset(32f, 63f), Offset(55f, 63f), strokeWidth = 2f, cap = StrokeCap.Round); drawLine(ink, Offset(32f, 63f), Offset(36f, 60f), strokeWidth = 2f); drawLine(ink, Offset(55f, 63f), Offset(51f, 66f), strokeWidth = 2f) }
                }
                ExerciseCard.BLINK -> {
                    drawArc(ink, 0f, 180f, false, topLeft = Offset(15f, 17f), size = Size(42f, 30f), style = Stroke(width = 3f, cap = StrokeCap.Round))
                    // Three short slanted strokes start at y 46, near the bottom of the arc at y
                    // 47, and each drops 7 units while shifting 2 units left.
                    listOf(24f, 36f, 48f).forEach { x -> drawLine(ink, Offset(x, 46f), Offset(x - 2f, 53f), strokeWidth = 2.5f, cap = StrokeCap.Round) }
                }
                ExerciseCard.WALK -> {
                    drawRoundRect(ink, topLeft = Offset(42f, 13f), size = Size(16f, 44f), cornerRadius = CornerRadius(3f, 3f), style = Stroke(width = 2.5f))
                    // The second oval and dot repeat the first, moved 12 units right and 14 units
                    // down.
                    drawOval(ink, topLeft = Offset(18f, 22f), size = Size(10f, 19f)); drawCircle(muted, 4f, Offset(22f, 47f))
                    drawOval(ink, topLeft = Offset(30f, 36f), size = Size(10f, 19f)); drawCircle(muted, 4f, Offset(34f, 61f))
                }
            }
        }
    }
}

/**
 * TOTAL and STREAK badges share the thresholds 5 and 15, so a threshold alone does not identify a
 * badge; isTotal tells the two series apart.
 */
val BadgeUiId.threshold: Long get() = when (this) { BadgeUiId.TOTAL_1 -> 1; BadgeUiId.TOTAL_5, BadgeUiId.STREAK_5 -> 5; BadgeUiId.TOTAL_15, BadgeUiId.STREAK_15 -> 15; BadgeUiId.TOTAL_100 -> 100; BadgeUiId.STREAK_30 -> 30 }
/**
 * Any badge that is not in this list counts as not total.
 */
fun BadgeUiId.isTotal(): Boolean = this in listOf(BadgeUiId.TOTAL_1, BadgeUiId.TOTAL_5, BadgeUiId.TOTAL_15, BadgeUiId.TOTAL_100)

// A star-like outline alternates between the outer radius and radius * inner, so it needs twice the points.
private fun polygon(points: Int, radius: Float, center: Offset, inner: Float = 1f): Path = Path().apply {
    // An inner of 1 gives a regular polygon with points vertices; otherwise the count doubles, so
    // 16 points become 32 vertices at steps of 11.25 degrees.
    repeat(if (inner == 1f) points else points * 2) { i ->
        val angle = -PI / 2 + i * 2 * PI / (if (inner == 1f) points else points * 2)
        // Even vertices use the full radius and odd ones the scaled radius; with inner at 1 every
        // vertex is equal.
        val r = radius * (if (i % 2 == 0) 1f else inner)
        val p = Offset(center.x + cos(angle).toFloat() * r, center.y + sin(angle).toFloat() * r)
        if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
    }; close()
}

/** The mascot for the given flags: asleep first, then alert; otherwise it waves. */
@Composable
fun CapybaraIllustration(isSleeping: Boolean, isFocused: Boolean, isAlert: Boolean, modifier: Modifier = Modifier) {
    // Sleep wins over both other flags, and isAlert and isFocused lead to the same pose.
    val pose = when {
        isSleeping -> MascotPose.Sleep
        isAlert || isFocused -> MascotPose.Alert
        else -> MascotPose.Wave
    }
    Mascot(pose, modifier)
}

/** A badge medallion filling the given modifier; an unearned badge is drawn locked. */
@Composable
fun BadgeArtwork(badge: BadgeUiId, earned: Boolean, modifier: Modifier = Modifier) {
    // Taking the smaller side keeps the medallion square and inside the bounds; a 120 by 80 dp box
    // gives an 80 dp medallion.
    BoxWithConstraints(modifier) { BadgeMedallion(badge, minOf(maxWidth, maxHeight), locked = !earned) }
}

/** Sizes from the design files are dp one for one. */
fun moduleFigmaDp(value: Int): Dp = value.dp
