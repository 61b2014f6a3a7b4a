/*
 * Builds the status screen as a column: a status strip, an optional notice banner, a grid of
 * cards, then a fixed muted note at the bottom. NowGrid picks between a single column and a
 * two-column layout with a custom measure policy. The prompts lambda passed from StatusScreen is
 * placed after the status card in either layout. User actions from every child go up through the
 * one onAction callback.
 */
package dev.evrelix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.UiPlatform
import dev.evrelix.ui.components.AccessInviteRow
import dev.evrelix.ui.components.NextExerciseCard
import dev.evrelix.ui.components.NoticeBanner
import dev.evrelix.ui.components.ProgressCard
import dev.evrelix.ui.components.ScreenOffHintCard
import dev.evrelix.ui.components.StatusCard
import dev.evrelix.ui.components.StatusStrip
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.LocalEvreLixTypography

@Composable
fun StatusScreen(
    state: EvreLixUiState,
    compact: Boolean,
    tight: Boolean,
    twoColumns: Boolean,
    onAction: (EvreLixUiAction) -> Unit,
) {
    // Vertical spacing between the top-level sections depends on the compact flag.
    Column(
        verticalArrangement = Arrangement.spacedBy(if (compact) EvreLixDimens.gridGapCompact else EvreLixDimens.gridGap),
    ) {
        StatusStrip(state, compact, onAction)
        // The banner is added only when notice is non-null, and noticeAction goes along with it.
        state.notice?.let { notice ->
            NoticeBanner(
                text = notice,
                action = state.noticeAction,
                onAction = onAction,
            )
        }
        // This trailing lambda becomes the prompts slot, so the hint and invite rows always appear
        // directly under the status card.
        NowGrid(state, compact, tight, twoColumns, onAction) {
            ScreenOffHintCard(
                shown = state.platform == UiPlatform.ANDROID && state.screenOffHint,
                onAction = onAction,
            )
            // This is the same condition as the hint's shown flag, so the invite row is omitted
            // exactly when the Android screen-off hint is shown. The invite takes precedence over
            // the request when both are present.
            if (!(state.platform == UiPlatform.ANDROID && state.screenOffHint)) {
                AccessInviteRow(state.accessInvite ?: state.accessRequest, onAction)
            }
        }
        Text(
            "Приложение замечает признаки отдыха, но не проверяет выполнение упражнения. Можно отдыхать и раньше — награда не важнее отдыха.",
            color = LocalEvreLixColors.current.muted,
            style = LocalEvreLixTypography.current.bodySmall,
        )
    }
}

@Composable
private fun NowGrid(
    state: EvreLixUiState,
    compact: Boolean,
    tight: Boolean,
    twoColumns: Boolean,
    onAction: (EvreLixUiAction) -> Unit,
    prompts: @Composable () -> Unit,
) {
    val fontScale = LocalDensity.current.fontScale
    // text scale ≥1.5 forces single-column even on wide windows.
    if (twoColumns && fontScale < 1.5f) {
        TwoColumnNowGrid(
            state = state,
            onAction = onAction,
            gap = EvreLixDimens.gridGap,
            prompts = prompts,
        )
    } else {
        // The single-column fallback always uses the compact gap, whatever the compact flag is.
        Column(verticalArrangement = Arrangement.spacedBy(EvreLixDimens.gridGapCompact)) {
            StatusCard(state, compact, tight, onAction)
            prompts()
            NextExerciseCard(state, compact)
            ProgressCard(state.progress, compact, onAction)
        }
    }
}

/** Two columns: status card and prompts on the left, next exercise and
 *  progress on the right. The right column gets at least 300dp or its
 *  weighted share of the width; the left column takes the rest and is at
 *  least as tall as the right one. */
@Composable
private fun TwoColumnNowGrid(
    state: EvreLixUiState,
    onAction: (EvreLixUiAction) -> Unit,
    gap: Dp,
    prompts: @Composable () -> Unit,
) {
    // The policy is only rebuilt when gap changes, because it reads gap inside the measure block.
    val measurePolicy = remember(gap) {
        MeasurePolicy { measurables, constraints ->
            val gapPx = gap.roundToPx()
            val usable = constraints.maxWidth - gapPx
            // For example, with a maxWidth of 1016px and a gapPx of 16, usable is 1000. That gives
            // 1000 * 0.92 / 2.54 = 362.2, truncated to 362. At density 1 that beats 300, so rightW
            // is 362 and leftW is 638.
            val rightW = maxOf(
                300.dp.roundToPx(),
                (usable * 0.92f / 2.54f).toInt(),
            )
            val leftW = usable - rightW
            // The right column is measured first so its height can serve as the left column's
            // minHeight. Index 1 is the second Column in content, and index 0 is the first.
            val rightPlaceable = measurables[1].measure(Constraints.fixedWidth(rightW))
            val leftPlaceable = measurables[0].measure(
                Constraints(minWidth = leftW, maxWidth = leftW, minHeight = rightPlaceable.height),
            )
            // Placement uses placeRelative, so in right-to-left layouts both columns are mirrored.
            layout(constraints.maxWidth, maxOf(leftPlaceable.height, rightPlaceable.height)) {
                leftPlaceable.placeRelative(0, 0)
                rightPlaceable.placeRelative(leftW + gapPx, 0)
            }
        }
    }
    Layout(
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                // The wide layout always renders the cards non-compact and non-tight, whatever the
                // caller's flags are.
                StatusCard(state, compact = false, tight = false, onAction = onAction)
                prompts()
            }
            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                NextExerciseCard(state, compact = false)
                ProgressCard(state.progress, compact = false, onAction = onAction)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = measurePolicy,
    )
}
