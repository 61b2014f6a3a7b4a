/*
 * Draws the badges screen: a header with a title, a progress summary and a mascot, a short note,
 * then a grid of badge tiles split into two groups by `isTotal()`. `BadgesScreen` chooses the
 * column count from font scale and width, then passes it down with the `compact` and `tight`
 * flags. `BadgeCollections` places everything with a hand-written `MeasurePolicy` that depends on
 * the exact order its content is emitted: header, total tiles, header, streak tiles. Each tile
 * derives its earned flag, clamped value and progress ratio from the nullable `ProgressUiState`,
 * where null means progress is unknown. `badgeTileMetrics` turns the two flags into one set of
 * sizes and text styles.
 */
package dev.evrelix.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.evrelix.ui.BadgeUiId
import dev.evrelix.ui.ProgressUiState
import dev.evrelix.ui.Symbol
import dev.evrelix.ui.UiSymbol
import dev.evrelix.ui.artwork.BadgeMedallion
import dev.evrelix.ui.artwork.Mascot
import dev.evrelix.ui.artwork.MascotPose
import dev.evrelix.ui.artwork.displayTitle
import dev.evrelix.ui.threshold
import dev.evrelix.ui.isTotal
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.LocalEvreLixTypography
import dev.evrelix.ui.theme.compactWidth
import dev.evrelix.ui.theme.twoColumnWidth

/**
 * Index of the first tile among the layout's children, because child 0 is the first group header;
 * used with `secondHeaderIndex` to separate tiles from headers.
 */
private const val BadgeGroupFirstIndex = 1

@Composable
fun BadgesScreen(
    state: ProgressUiState?,
    compact: Boolean,
    tight: Boolean,
) {
    val c = LocalEvreLixColors.current

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        // Font scale is checked first, so at 1.5 or more it forces a single column at any width;
        // otherwise widths below `compactWidth` get 2 columns, below `twoColumnWidth` get 3, and
        // anything wider gets 4.
        val columns = when {
            density.fontScale >= 1.5f -> 1
            maxWidth < compactWidth -> 2
            maxWidth < twoColumnWidth -> 3
            else -> 4
        }
        Column(verticalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 16.dp)) {
            BadgesHeader(state, compact, tight)
            Text(
                "Полученные награды остаются с тобой, даже если серия начнётся заново. Каждый значок выдаётся один раз.",
                color = c.muted,
                style = LocalEvreLixTypography.current.bodySmallTight,
            )
            BadgeCollections(state, compact, tight, columns)
        }
    }
}

@Composable
private fun BadgesHeader(state: ProgressUiState?, compact: Boolean, tight: Boolean) {
    val c = LocalEvreLixColors.current
    val t = LocalEvreLixTypography.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Title size has three steps, and `tight` wins over `compact`: 22sp when tight, 24sp
            // when only compact, 30sp otherwise.
            Text(
                "Твои награды",
                color = c.ink,
                style = t.pageTitle.copy(fontSize = if (tight) 22.sp else if (compact) 24.sp else 30.sp),
                modifier = Modifier.semantics { heading() },
            )
            // The summary row is left out entirely while state is null.
            state?.let { BadgesSummary(it) }
        }
        // The mascot is dropped in tight mode. Its pose is Medal only when at least one badge is
        // earned, and Alert when state is null or nothing is earned.
        if (!tight) {
            Mascot(
                pose = if (state?.earned?.isNotEmpty() == true) MascotPose.Medal else MascotPose.Alert,
                modifier = Modifier.padding(start = 8.dp).size(if (compact) 104.dp else 150.dp),
            )
        }
    }
}

@Composable
private fun BadgesSummary(state: ProgressUiState) {
    val c = LocalEvreLixColors.current
    val t = LocalEvreLixTypography.current
    val density = LocalDensity.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // At font scale 1.3 or more the icon is left out, so the text gets the whole row.
        if (density.fontScale < 1.3f) {
            Symbol(UiSymbol.USER, Modifier.width(15.dp).height(15.dp), c.faint)
        }
        // `weight(1f, fill = false)` lets the text take the remaining width and wrap there,
        // without stretching to fill the row when it is short.
        Text(
            "Всего ${state.total} · Подряд ${state.streak} · Награды ${state.earned.size} из 7",
            color = c.muted,
            style = t.caption,
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}

@Composable
private fun BadgeCollections(
    state: ProgressUiState?,
    compact: Boolean,
    tight: Boolean,
    columns: Int,
) {
    // Each entry lands in exactly one of the two lists, and both lists keep the entry order of
    // `BadgeUiId`, which is also the tile order on screen.
    val all = BadgeUiId.entries
    val total = all.filter { it.isTotal() }
    val streak = all.filter { !it.isTotal() }
    val spacing = if (compact) 10.dp else 12.dp
    // The content emits the first header at 0 and the total tiles at 1 through `total.size`, so
    // the second header comes right after them. For example, 3 total badges put the second header
    // at 4 and the streak tiles from 5 on.
    val secondHeaderIndex = total.size + 1
    // The policy is rebuilt only when a key changes. The lists are rebuilt on every recomposition,
    // but `List` equality compares contents, so equal lists keep the cached policy.
    val measurePolicy = remember(spacing, columns, secondHeaderIndex, total, streak) {
        MeasurePolicy { measurables, constraints ->
            val gap = spacing.roundToPx()
            val rowGap = 12.dp.roundToPx()
            val groupGap = 22.dp.roundToPx()
            // Gaps are subtracted before dividing. For example, 400px with a 30px gap and 4
            // columns gives (400 - 90) / 4 = 77px. Any pixels left over by integer division stay
            // unused at the end edge, and the coercion keeps the width at 0 when the gaps alone
            // exceed the available width.
            val tileWidth = ((constraints.maxWidth - gap * (columns - 1)) / columns).coerceAtLeast(0)
            // Index 0 and secondHeaderIndex are the group headers, everything else is a tile.
            val tileMeasurables = measurables.filterIndexed { index, _ ->
                index in BadgeGroupFirstIndex until secondHeaderIndex || index > secondHeaderIndex
            }
            // Every tile gets the height of the tallest one at this width, so rows line up. This
            // needs at least one tile, since `maxOf` throws on an empty list.
            val tileHeight = tileMeasurables.maxOf { it.maxIntrinsicHeight(tileWidth) }
            // Headers are bounded only in width, so they take their natural height.
            val firstHeader = measurables[0].measure(Constraints(maxWidth = constraints.maxWidth))
            val secondHeader = measurables[secondHeaderIndex].measure(Constraints(maxWidth = constraints.maxWidth))
            // Tiles are measured with fixed constraints, so each tile's `fillMaxSize` Surface
            // fills exactly one grid cell.
            val placed = tileMeasurables.map { measurable ->
                measurable.measure(
                    Constraints.fixed(width = tileWidth, height = tileHeight),
                )
            }
            // This is ceiling division: 5 badges in 4 columns give (5 + 3) / 4 = 2 rows.
            val totalRows = (total.size + columns - 1) / columns
            val streakRows = (streak.size + columns - 1) / columns
            // The second header sits below the first header, a row gap, all total rows with the
            // gaps between them, and then the larger group gap.
            val secondHeaderTop = firstHeader.height + rowGap + totalRows * tileHeight +
                (totalRows - 1) * gap + groupGap
            // The total height repeats the same sum for the streak group, without a trailing gap.
            val height = secondHeaderTop + secondHeader.height + rowGap +
                streakRows * tileHeight + (streakRows - 1) * gap
            layout(constraints.maxWidth, height) {
                firstHeader.placeRelative(0, 0)
                secondHeader.placeRelative(0, secondHeaderTop)
                // `placed` keeps the total-then-streak order, so `index < total.size` picks the
                // group, and `localIndex` restarts from 0 in the second group.
                placed.forEachIndexed { index, placeable ->
                    val localIndex = if (index < total.size) index else index - total.size
                    val top = if (index < total.size) {
                        firstHeader.height + rowGap
                    } else {
                        secondHeaderTop + secondHeader.height + rowGap
                    }
                    // Column is `localIndex % columns` and row is `localIndex / columns`. With 3
                    // columns, localIndex 4 lands in column 1, row 1. `placeRelative` mirrors x in
                    // right-to-left layouts.
                    placeable.placeRelative(
                        x = (localIndex % columns) * (tileWidth + gap),
                        y = top + (localIndex / columns) * (tileHeight + gap),
                    )
                }
            }
        }
    }
    // The order of children here must match the indices the measure policy assumes. Adding or
    // reordering children would shift the header positions it reads.
    Layout(
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = measurePolicy,
        content = {
            BadgeGroupHeader("Всего перерывов", total.size)
            total.forEach { id -> BadgeTile(id, state, compact, tight) }
            BadgeGroupHeader("Перерывы подряд", streak.size)
            streak.forEach { id -> BadgeTile(id, state, compact, tight) }
        },
    )
}

@Composable
private fun BadgeGroupHeader(title: String, count: Int?) {
    val c = LocalEvreLixColors.current
    val t = LocalEvreLixTypography.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        Text(
            title,
            color = c.ink,
            style = t.sectionTitle,
            modifier = Modifier.semantics { heading() },
        )
        // The count pill is drawn only for a non-null count. Every call in this code passes a list
        // size.
        if (count != null) {
            Box(
                Modifier
                    .border(1.dp, c.line, RoundedCornerShape(50))
                    .padding(horizontal = 8.dp, vertical = 1.dp),
            ) {
                Text(
                    count.toString(),
                    color = c.faint,
                    style = t.micro.copy(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFeatureSettings = "tnum",
                    ),
                )
            }
        }
    }
}

@Composable
private fun BadgeTile(id: BadgeUiId, state: ProgressUiState?, compact: Boolean, tight: Boolean) {
    val c = LocalEvreLixColors.current
    // Without state, a badge is never counted as earned.
    val saved = state?.let { id in it.earned } == true
    // The counter is clamped to 0..threshold, so a streak of 12 against a threshold of 10 shows as
    // 10 and the ratio never passes 1.
    val value = state?.let {
        (if (id.isTotal()) it.total else it.streak).coerceIn(0L, id.threshold)
    }
    // With no state the ratio is null, which hides the bar and the range info. An earned badge
    // always reports 1, even if its counter has since dropped. Otherwise, for example, 3 of 7
    // gives about 0.43.
    val ratio = when {
        state == null -> null
        saved -> 1f
        else -> (value ?: 0L).toFloat() / id.threshold.toFloat()
    }
    val metrics = badgeTileMetrics(compact, tight)
    // `mergeDescendants` makes accessibility services read the tile as one node using the
    // description built below. The test tag comes from the enum name.
    Surface(
        Modifier
            .fillMaxSize()
            .testTag("badge-${id.name}")
            .semantics(mergeDescendants = true) {
                contentDescription = when {
                    state == null -> "${id.displayTitle}. Данные недоступны"
                    saved -> "${id.displayTitle}. Получено"
                    else -> "${id.displayTitle}. Не получено, ${value ?: 0L} из ${id.threshold}"
                }
                if (ratio != null) {
                    progressBarRangeInfo = ProgressBarRangeInfo(ratio, 0f..1f)
                }
            },
        shape = RoundedCornerShape(metrics.radius),
        color = c.surface,
        border = BorderStroke(1.dp, c.line),
        elevation = 0.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = metrics.horizontal,
                    top = metrics.top,
                    end = metrics.horizontal,
                    bottom = metrics.bottom,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The medallion is drawn locked whenever the badge is not earned, including when state
            // is null.
            BadgeMedallion(id, metrics.medallion, locked = !saved)
            Text(
                id.displayTitle,
                color = c.ink,
                style = metrics.title,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // A minimum height keeps short descriptions from pulling the status lines of
            // neighbouring tiles out of line.
            Text(
                id.description,
                color = c.muted,
                style = metrics.description,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = metrics.descriptionMinHeight),
            )
            // The tile height is fixed by the grid, so this weighted spacer pushes status, bar and
            // count to the bottom of the tile.
            Spacer(Modifier.weight(1f))
            BadgeStatus(saved, available = state != null, style = metrics.status)
            ratio?.let { BadgeBar(it, saved) }
            Text(
                when {
                    ratio == null -> "Прогресс неизвестен"
                    saved -> "Условие выполнено"
                    else -> "${value ?: 0L} из ${id.threshold}"
                },
                color = c.faint,
                style = metrics.count,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun BadgeStatus(saved: Boolean, available: Boolean, style: TextStyle) {
    val c = LocalEvreLixColors.current
    // Availability is checked first. Since `saved` is already false without state, unavailable
    // tiles never show the check mark.
    val symbol = when {
        !available -> UiSymbol.INFO
        saved -> UiSymbol.CHECK
        else -> UiSymbol.LOCK
    }
    val text = when {
        !available -> "Данные недоступны"
        saved -> "Получено"
        else -> "Не получено"
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only earned badges use the good colour, for both the icon and the text.
        Symbol(symbol, Modifier.width(14.dp).height(14.dp), if (saved) c.good else c.faint)
        Spacer(Modifier.width(5.dp))
        Text(
            text,
            color = if (saved) c.good else c.faint,
            style = style,
            maxLines = 1,
        )
    }
}

@Composable
private fun BadgeBar(value: Float, saved: Boolean) {
    val c = LocalEvreLixColors.current
    Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(50)).background(c.surface3)) {
        // At zero the inner fill is skipped, and the fraction is clamped again so no value outside
        // 0..1 reaches `fillMaxWidth`.
        if (value > 0f) {
            Box(
                Modifier
                    .fillMaxWidth(value.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .background(if (saved) c.good else c.lineStrong),
            )
        }
    }
}

/**
 * Bundles every size and style a tile needs, so `BadgeTile` reads all of them from one place.
 */
private data class BadgeTileMetrics(
    val medallion: Dp,
    val radius: Dp,
    val horizontal: Dp,
    val top: Dp,
    val bottom: Dp,
    val descriptionMinHeight: Dp,
    val title: TextStyle,
    val description: TextStyle,
    val status: TextStyle,
    val count: TextStyle,
)

@Composable
private fun badgeTileMetrics(compact: Boolean, tight: Boolean): BadgeTileMetrics {
    val t = LocalEvreLixTypography.current
    val medallion = when {
        tight -> 48.dp
        compact -> 54.dp
        else -> 62.dp
    }
    return BadgeTileMetrics(
        medallion = medallion,
        radius = if (compact) 16.dp else 18.dp,
        horizontal = if (tight) 10.dp else if (compact) 12.dp else 16.dp,
        top = if (tight) 12.dp else if (compact) 15.dp else 18.dp,
        bottom = if (tight) 10.dp else if (compact) 12.dp else 14.dp,
        descriptionMinHeight = if (tight) 30.dp else if (compact) 32.dp else 34.dp,
        title = t.badgeTitle.copy(fontSize = if (tight) 12.5.sp else if (compact) 13.5.sp else 14.5.sp),
        description = t.badgeDescription.copy(
            fontSize = when {
                tight -> 10.5.sp
                compact -> 11.sp
                else -> 11.5.sp
            },
        ),
        status = t.micro.copy(fontSize = if (tight) 10.5.sp else 11.5.sp, fontWeight = FontWeight.SemiBold),
        count = t.micro.copy(
            fontSize = if (tight) 9.5.sp else 10.5.sp,
            fontFeatureSettings = "tnum",
        ),
    )
}
