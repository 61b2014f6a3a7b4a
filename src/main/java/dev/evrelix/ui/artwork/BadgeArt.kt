/*
 * Draws achievement badges as circular medallions on a Compose Canvas, with each badge id mapped
 * to a glyph kind, a display title and a palette tone. BadgeMedallion reads theme colors from a
 * composition local, picks the badge's tone and desaturates it when locked, then paints the
 * background circle, the glyph and, if locked, a veil, in that order. The glyph drawer centers a
 * 24-unit grid in the medallion and scales it, so every coordinate in the shape helpers below is
 * in grid units. Each shape helper builds a new Path or list on every call.
 */
package dev.evrelix.ui.artwork

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import dev.evrelix.ui.BadgeUiId
import dev.evrelix.ui.theme.BadgeColors
import dev.evrelix.ui.theme.BadgePalette
import dev.evrelix.ui.theme.LocalEvreLixColors

/**
 * Passed to desaturate: 0 leaves a color unchanged, 1 turns it fully gray, so 0.90 moves each
 * channel 90% of the way to its gray level.
 */
private const val LockedDesaturation = 0.90f
private const val LockedVeilAlpha = 0.48f
/**
 * Highlight color for the flower center, the star on the cup and the dot on the crown.
 */
private val CreamAccent = Color(0xFFFBF6E8)

/** Glyph paths are drawn on a square grid of this many units. */
private const val GlyphUnits = 24f

/** Fraction of the medallion the glyph canvas occupies (the rest is padding). */
private const val GlyphRatio = 0.5f

/**
 * These whens have no else branch, so a new BadgeUiId value won't compile until it is mapped here,
 * in displayTitle and in tone.
 */
val BadgeUiId.glyph: BadgeGlyphKind
    get() = when (this) {
        BadgeUiId.TOTAL_1 -> BadgeGlyphKind.Star
        BadgeUiId.TOTAL_5 -> BadgeGlyphKind.Sun
        BadgeUiId.TOTAL_15 -> BadgeGlyphKind.Flower
        BadgeUiId.TOTAL_100 -> BadgeGlyphKind.Cup
        BadgeUiId.STREAK_5 -> BadgeGlyphKind.Sprout
        BadgeUiId.STREAK_15 -> BadgeGlyphKind.Tree
        BadgeUiId.STREAK_30 -> BadgeGlyphKind.Crown
    }

val BadgeUiId.displayTitle: String
    get() = when (this) {
        BadgeUiId.TOTAL_1 -> "Первый перерыв"
        BadgeUiId.TOTAL_5 -> "Пять перерывов"
        BadgeUiId.TOTAL_15 -> "Пятнадцать перерывов"
        BadgeUiId.TOTAL_100 -> "Сотня"
        BadgeUiId.STREAK_5 -> "Пять подряд"
        BadgeUiId.STREAK_15 -> "15 подряд"
        BadgeUiId.STREAK_30 -> "30 подряд"
    }

/**
 * Picks the BadgeColors whose name matches the badge's glyph, so each glyph kind has its own
 * background and ink.
 */
fun BadgePalette.tone(badge: BadgeUiId): BadgeColors = when (badge) {
    BadgeUiId.TOTAL_1 -> star
    BadgeUiId.TOTAL_5 -> sun
    BadgeUiId.TOTAL_15 -> flower
    BadgeUiId.TOTAL_100 -> cup
    BadgeUiId.STREAK_5 -> sprout
    BadgeUiId.STREAK_15 -> tree
    BadgeUiId.STREAK_30 -> crown
}

/**
 * A badge medallion: a filled circle with the badge glyph on top. Locked variants are
 * desaturated and covered with a translucent surface-colored veil.
 */
@Composable
fun BadgeMedallion(
    badge: BadgeUiId,
    size: Dp,
    modifier: Modifier = Modifier,
    locked: Boolean = false,
) {
    val colors = LocalEvreLixColors.current
    val tone = colors.badge.tone(badge)
    // Background, ink and accent are all desaturated by the same amount, which keeps their
    // contrast similar to the unlocked badge.
    val background = if (locked) tone.background.desaturate(LockedDesaturation) else tone.background
    val ink = if (locked) tone.ink.desaturate(LockedDesaturation) else tone.ink
    val accent = if (locked) CreamAccent.desaturate(LockedDesaturation) else CreamAccent
    // The empty semantics block removes every semantic property, so screen readers skip the
    // drawing.
    Canvas(
        modifier = modifier
            .size(size)
            .clearAndSetSemantics { },
    ) {
        // With no radius or center, drawCircle fills the largest circle centered in the canvas.
        drawCircle(color = background)
        drawBadgeGlyph(badge.glyph, ink, accent)
        // Drawn last so the veil covers the glyph as well as the background.
        if (locked) drawCircle(color = colors.surface.copy(alpha = LockedVeilAlpha))
    }
}

/**
 * Blends each channel toward a weighted gray. Example: pure red (1, 0, 0) has gray level 0.299,
 * and amount 0.9 gives red 1 + (0.299 − 1) × 0.9 ≈ 0.369, with green and blue each ≈ 0.269. Alpha
 * is kept.
 */
private fun Color.desaturate(amount: Float): Color {
    val luma = red * 0.299f + green * 0.587f + blue * 0.114f
    fun mix(channel: Float): Float = channel + (luma - channel) * amount
    return Color(mix(red), mix(green), mix(blue), alpha)
}

private fun DrawScope.drawBadgeGlyph(kind: BadgeGlyphKind, ink: Color, accent: Color) {
    // Example: a 96 px medallion gives glyphPixels 48, origin 24 and scale 2, so grid point (12,
    // 12) lands at the center, (48, 48).
    val glyphPixels = size.minDimension * GlyphRatio
    val origin = (size.minDimension - glyphPixels) / 2f
    translate(origin, origin) {
        val scale = glyphPixels / GlyphUnits
        val local = Offset.Zero
        // The pivot is the translated origin rather than the center, so grid (0, 0) stays at the
        // glyph's top-left corner. Stroke widths and radii are scaled as well.
        withTransform({ scale(scale, scale, local) }) {
            when (kind) {
                BadgeGlyphKind.Star -> drawPath(starPath(), ink)
                BadgeGlyphKind.Sun -> {
                    drawCircle(ink, radius = 4.2f, center = Offset(12f, 12f))
                    sunRays().forEach { (from, to) ->
                        drawLine(
                            color = ink,
                            start = from,
                            end = to,
                            strokeWidth = 2f,
                            cap = StrokeCap.Round,
                        )
                    }
                }
                BadgeGlyphKind.Flower -> {
                    // Each petal has radius 3.3 and the accent disc has radius 2.5, so the disc
                    // covers the inner edges of the petals.
                    flowerPetals().forEach { center -> drawCircle(ink, 3.3f, center) }
                    drawCircle(accent, radius = 2.5f, center = Offset(12f, 12f))
                }
                BadgeGlyphKind.Cup -> {
                    drawPath(cupBodyPath(), ink)
                    drawPath(cupHandlePath(), ink, style = Stroke(width = 2f, cap = StrokeCap.Round))
                    // The base line and the stem share y 20.2, so the stem meets the base at (12,
                    // 20.2).
                    drawLine(ink, Offset(8f, 20.2f), Offset(16f, 20.2f), 2f, StrokeCap.Round)
                    drawLine(ink, Offset(12f, 15f), Offset(12f, 20.2f), 2f, StrokeCap.Round)
                    drawPath(cupStarPath(), accent)
                }
                BadgeGlyphKind.Sprout -> {
                    // The stem's top at 13.6 lies inside the leaves, whose joined base is at 14.2,
                    // so no gap shows.
                    drawLine(ink, Offset(12f, 21f), Offset(12f, 13.6f), 2.2f, StrokeCap.Round)
                    drawPath(sproutLeavesPath(), ink)
                }
                BadgeGlyphKind.Tree -> {
                    drawLine(ink, Offset(12f, 21f), Offset(12f, 15.8f), 2.2f, StrokeCap.Round)
                    drawCircle(ink, radius = 6.4f, center = Offset(12f, 8.8f))
                    drawCircle(ink, radius = 3.5f, center = Offset(7.4f, 13f))
                    drawCircle(ink, radius = 3.5f, center = Offset(16.6f, 13f))
                }
                BadgeGlyphKind.Crown -> {
                    drawPath(crownBodyPath(), ink)
                    drawLine(ink, Offset(5.4f, 20.2f), Offset(18.6f, 20.2f), 2f, StrokeCap.Round)
                    drawCircle(accent, radius = 1.2f, center = Offset(12f, 12.4f))
                }
            }
        }
    }
}

/**
 * A closed ten-vertex star that alternates outer and inner points and is mirrored about x = 12.
 */
private fun starPath() = Path().apply {
    moveTo(12f, 3.1f)
    lineTo(14.4f, 8.4f)
    lineTo(20.2f, 9.0f)
    lineTo(15.9f, 12.9f)
    lineTo(17.1f, 18.6f)
    lineTo(12f, 15.7f)
    lineTo(6.9f, 18.6f)
    lineTo(8.1f, 12.9f)
    lineTo(3.8f, 9.0f)
    lineTo(9.6f, 8.4f)
    close()
}

/**
 * Four axis-aligned rays and four diagonal rays, each about 2.4 units long and drawn as
 * round-capped lines.
 */
private fun sunRays(): List<Pair<Offset, Offset>> = listOf(
    Offset(12f, 2.8f) to Offset(12f, 5.2f),
    Offset(12f, 18.8f) to Offset(12f, 21.2f),
    Offset(2.8f, 12f) to Offset(5.2f, 12f),
    Offset(18.8f, 12f) to Offset(21.2f, 12f),
    Offset(5.5f, 5.5f) to Offset(7.2f, 7.2f),
    Offset(16.8f, 16.8f) to Offset(18.5f, 18.5f),
    Offset(18.5f, 5.5f) to Offset(16.8f, 7.2f),
    Offset(7.2f, 16.8f) to Offset(5.5f, 18.5f),
)

private fun flowerPetals(): List<Offset> = listOf(
    Offset(12f, 7.2f),
    Offset(16.8f, 10.6f),
    Offset(15f, 16f),
    Offset(9f, 16f),
    Offset(7.2f, 10.6f),
)

private fun cupBodyPath() = Path().apply {
    moveTo(6.6f, 4f)
    lineTo(17.4f, 4f)
    lineTo(17.4f, 9.4f)
    // The rect has center (12, 9.4) and radius 5.4. Angle 0 is (17.4, 9.4), where the previous
    // line ends, and the 180° sweep passes the bottom point (12, 14.8) to reach (6.6, 9.4). close
    // then returns to (6.6, 4).
    arcTo(Rect(6.6f, 4f, 17.4f, 14.8f), 0f, 180f, false)
    close()
}

private fun cupHandlePath() = Path().apply {
    moveTo(17.4f, 5.6f)
    lineTo(19.3f, 5.6f)
    // The rect has center (19.3, 8.3) and radius 2.7. −90° starts at the top, (19.3, 5.6), where
    // the previous line ends, and the sweep passes (22, 8.3) to (19.3, 11). The path stays open
    // because it is drawn as a stroke.
    arcTo(Rect(16.6f, 5.6f, 22.0f, 11.0f), -90f, 180f, false)
    lineTo(17.4f, 11f)
}

private fun cupStarPath() = Path().apply {
    moveTo(12f, 6.4f)
    lineTo(12.8f, 8.1f)
    lineTo(14.7f, 8.3f)
    lineTo(13.3f, 9.5f)
    lineTo(13.7f, 11.4f)
    lineTo(12f, 10.4f)
    lineTo(10.3f, 11.4f)
    lineTo(10.7f, 9.5f)
    lineTo(9.3f, 8.3f)
    lineTo(11.2f, 8.1f)
    close()
}

/**
 * Two cubic lobes: the left leaf's tip is at (5, 8.2) and the right leaf's tip is at (19, 8.2).
 * Both leaves meet at (12, 12.3) and close at the base (12, 14.2).
 */
private fun sproutLeavesPath() = Path().apply {
    moveTo(12f, 14.2f)
    cubicTo(8f, 14.2f, 5f, 11.7f, 5f, 8.2f)
    cubicTo(8.6f, 8.2f, 11.2f, 9.8f, 12f, 12.3f)
    cubicTo(13f, 9.8f, 15.5f, 8.2f, 19f, 8.2f)
    cubicTo(19f, 11.7f, 16f, 14.2f, 12f, 14.2f)
    close()
}

/**
 * Five points bound a three-pronged crown. The accent dot at (12, 12.4) sits on the body below the
 * center prong.
 */
private fun crownBodyPath() = Path().apply {
    moveTo(4f, 8.4f)
    lineTo(8.2f, 11.4f)
    lineTo(12f, 4.8f)
    lineTo(15.8f, 11.4f)
    lineTo(20f, 8.4f)
    lineTo(18.6f, 17.8f)
    lineTo(5.4f, 17.8f)
    close()
}
