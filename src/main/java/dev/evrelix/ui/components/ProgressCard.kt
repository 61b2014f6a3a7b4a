/*
 * Renders a progress summary card from a nullable ProgressUiState. It always shows a header
 * linking to the badges page. Below it comes either a placeholder text or, when state is present,
 * three stat tiles, a row with one dot per badge, and a panel with a bar for the closest unearned
 * badge. Each composable reads colours and typography from the composition locals itself, so only
 * state and onAction flow down from ProgressCard. ProgressStats and NearestBadge both switch from
 * a row to a column once the font scale reaches 1.5. The badge total of seven is written literally
 * in two texts and matches the seven branches of badgeColors.
 */
package dev.evrelix.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.BadgeUiId
import dev.evrelix.ui.EvreLixPage
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.ProgressUiState
import dev.evrelix.ui.threshold
import dev.evrelix.ui.isTotal
import dev.evrelix.ui.artwork.BadgeMedallion
import dev.evrelix.ui.artwork.displayTitle
import dev.evrelix.ui.theme.BadgeColors
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.LocalEvreLixTypography

/**
 * Compact mode changes only the corner radius and padding, not the content. The header is drawn
 * even when state is null, so the badges link stays usable without data.
 */
@Composable
fun ProgressCard(
    state: ProgressUiState?,
    compact: Boolean,
    onAction: (EvreLixUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalEvreLixColors.current
    val dimens = EvreLixDimens

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(if (compact) dimens.sideCardRadiusCompact else dimens.sideCardRadius),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.line),
        elevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.padding(if (compact) dimens.sideCardPaddingCompact else dimens.sideCardPadding),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            ProgressHeader(onAction)
            if (state == null) {
                Text("Прогресс пока недоступен", color = colors.muted, style = LocalEvreLixTypography.current.bodySmall)
            } else {
                ProgressStats(state)
                // The dots are removed from the accessibility tree by clearAndSetSemantics, and
                // the earned count is still spoken through the Награды stat tile. Dots follow the
                // declaration order of BadgeUiId.entries, and each one is filled when its badge is
                // in state.earned.
                Row(
                    modifier = Modifier.clearAndSetSemantics { },
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    BadgeUiId.entries.forEach { badge ->
                        BadgeDot(
                            earned = state.earned.contains(badge),
                            colors = badgeColors(badge),
                        )
                    }
                }
                NearestBadge(state)
            }
        }
    }
}

@Composable
private fun ProgressHeader(onAction: (EvreLixUiAction) -> Unit) {
    // One interaction source goes both to the button and to evreLixFocusRing, so the ring reacts
    // to the same focus and press events as the button.
    val interactionSource = remember { MutableInteractionSource() }
    val colors = LocalEvreLixColors.current
    val type = LocalEvreLixTypography.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width the button leaves, which pushes the button to
        // the end of the row.
        Text(
            text = "Твой прогресс",
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            color = colors.ink,
            style = type.sectionTitle,
        )
        TextButton(
            onClick = { onAction(EvreLixUiAction.Navigate(EvreLixPage.BADGES)) },
            modifier = Modifier
                .heightIn(min = EvreLixDimens.iconTarget)
                .evreLixFocusRing(interactionSource),
            interactionSource = interactionSource,
        ) {
            Text("All")
        }
    }
}

@Composable
private fun ProgressStats(state: ProgressUiState) {
    // Value and label pairs. The awards denominator is a literal 7, so three earned badges read
    // 3/7 whatever BadgeUiId.entries holds.
    val values = listOf(
        state.total.toString() to "Всего",
        state.streak.toString() to "Подряд",
        "${state.earned.size}/7" to "Награды",
    )

    // Stack the stats vertically at large font scales.
    if (LocalDensity.current.fontScale >= 1.5f) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            values.forEach { (value, label) -> Stat(value, label, Modifier.fillMaxWidth()) }
        }
    } else {
        // In the row every tile gets weight(1f), so the three split the width equally. In the
        // stacked column each fills the full width instead.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            values.forEach { (value, label) -> Stat(value, label, Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun Stat(value: String, label: String, modifier: Modifier) {
    val colors = LocalEvreLixColors.current
    val type = LocalEvreLixTypography.current
    Column(
        modifier = modifier
            .background(colors.surface2, RoundedCornerShape(12.dp))
            .padding(horizontal = 11.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(value, color = colors.ink, style = type.statValue)
        Text(label, color = colors.faint, style = type.statLabel)
    }
}

/**
 * An earned dot is a filled circle in the badge background colour with a thin ring of black at 8%
 * alpha. An unearned dot is only a dashed outline in lineStrong, with 3 dp dashes and 3 dp gaps.
 */
@Composable
private fun BadgeDot(
    earned: Boolean,
    colors: BadgeColors,
) {
    val outlineStrong = LocalEvreLixColors.current.lineStrong
    Canvas(Modifier.size(EvreLixDimens.badgeDot)) {
        if (earned) {
            drawCircle(color = colors.background)
            drawCircle(
                color = Color.Black.copy(alpha = 0.08f),
                style = Stroke(width = 1.dp.toPx()),
            )
        } else {
            drawCircle(
                color = outlineStrong,
                style = Stroke(
                    width = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
                ),
            )
        }
    }
}

@Composable
private fun NearestBadge(state: ProgressUiState) {
    val colors = LocalEvreLixColors.current
    // Only unearned badges compete. Badges where isTotal() is true measure state.total, and all
    // others measure state.streak. Clamping to 0..threshold keeps the ratio in 0..1: a streak of
    // 20 against a threshold of 15 counts as 15, with ratio 1.0, and a negative value counts as 0.
    // maxByOrNull picks the highest ratio, takes the first in entries order on a tie, and yields
    // null when every badge is earned.
    val nearest = BadgeUiId.entries
        .filterNot { state.earned.contains(it) }
        .map { badge ->
            val value = if (badge.isTotal()) state.total else state.streak
            val clamped = value.coerceIn(0, badge.threshold)
            NearestTarget(badge, clamped, clamped.toFloat() / badge.threshold.toFloat())
        }
        .maxByOrNull { it.ratio }
    val allEarned = nearest == null
    // STREAK_30 serves only as the medallion to draw when all badges are earned. Its title and
    // threshold are not shown in that case.
    val badge = nearest?.badge ?: BadgeUiId.STREAK_30
    val title = if (allEarned) "Все награды собраны" else "«${badge.displayTitle}»"
    // For example, a value of 9 with a threshold of 15 shows "9 из 15", and the bar fills 0.6 of
    // its width.
    val progressText = if (allEarned) "7 из 7" else "${nearest.value} из ${badge.threshold}"
    val progress = if (allEarned) 1f else nearest.ratio

    if (LocalDensity.current.fontScale >= 1.5f) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BadgeMedallion(badge, EvreLixDimens.nearestMedallion)
            NearestWords(title)
            Text(progressText, color = colors.muted, style = LocalEvreLixTypography.current.micro)
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BadgeMedallion(badge, EvreLixDimens.nearestMedallion)
            // The weighted Box takes the width left by the medallion and the progress text.
            // Because softWrap is false, the progress text stays on one line and only the title
            // wraps.
            Box(Modifier.weight(1f)) { NearestWords(title) }
            Text(
                progressText,
                color = colors.muted,
                softWrap = false,
                style = LocalEvreLixTypography.current.micro,
            )
        }
    }

    // colors.good marks completion. Otherwise MaterialPrimary is used, which also resolves to good
    // on dark themes.
    val progressColor = if (allEarned) colors.good else MaterialPrimary()
    // RoundedCornerShape(50) means 50 percent corners, which gives pill-shaped ends, and the clip
    // also trims the inner fill. The track's semantics are cleared, leaving progressText as the
    // spoken form of the progress.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(EvreLixDimens.miniBarHeight)
            .clip(RoundedCornerShape(50))
            .background(colors.surface3)
            .clearAndSetSemantics { },
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .fillMaxHeight()
                .background(progressColor),
        )
    }
}

/**
 * Returns good on dark themes and primary on light ones, so in dark mode the in-progress bar
 * shares the completed colour.
 */
@Composable
private fun MaterialPrimary(): Color =
    LocalEvreLixColors.current.let { if (it.isDark) it.good else it.primary }

@Composable
private fun NearestWords(title: String) {
    val colors = LocalEvreLixColors.current
    val type = LocalEvreLixTypography.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("Ближе всего", color = colors.faint, style = type.overline)
        Text(title, color = colors.ink, style = type.caption)
    }
}

/**
 * The when has no else branch, so adding a BadgeUiId entry stops compilation here until that entry
 * is given a palette colour.
 */
@Composable
private fun badgeColors(id: BadgeUiId): BadgeColors {
    val palette = LocalEvreLixColors.current.badge
    return when (id) {
        BadgeUiId.TOTAL_1 -> palette.star
        BadgeUiId.TOTAL_5 -> palette.sun
        BadgeUiId.TOTAL_15 -> palette.flower
        BadgeUiId.TOTAL_100 -> palette.cup
        BadgeUiId.STREAK_5 -> palette.sprout
        BadgeUiId.STREAK_15 -> palette.tree
        BadgeUiId.STREAK_30 -> palette.crown
    }
}
