/*
 * Renders a side card for the current break exercise from EvreLixUiState: an icon, a label, a
 * title, a numbered tag, an instruction line and a footer about screen-free rest. The top block
 * changes layout with the system font scale. At 1.5 or more, the icon and tag share a row and the
 * words sit below them. Otherwise the icon, the words and the tag share one row. Compact mode uses
 * a smaller corner radius, less padding and a smaller title. Both the label and the footer are
 * chosen from BreakStatus by `when` expressions that cover every status, so a new status must be
 * added to both.
 */
package dev.evrelix.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.evrelix.ui.BreakStatus
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.ExerciseArt
import dev.evrelix.ui.ExerciseCard
import dev.evrelix.ui.Symbol
import dev.evrelix.ui.UiSymbol
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.LocalEvreLixTypography

@Composable
fun NextExerciseCard(
    state: EvreLixUiState,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalEvreLixColors.current
    val typography = LocalEvreLixTypography.current
    // The threshold is inclusive. A fontScale of 1.5 takes the stacked branch, and 1.3 keeps the
    // single row.
    val largeFont = LocalDensity.current.fontScale >= 1.5f
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(if (compact) EvreLixDimens.sideCardRadiusCompact else EvreLixDimens.sideCardRadius),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.line),
        elevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.padding(if (compact) EvreLixDimens.sideCardPaddingCompact else EvreLixDimens.sideCardPadding),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (largeFont) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        ExerciseIcon(state.exercise)
                        // This weighted empty Box takes up the free width, which pushes the tag to
                        // the right edge of the row.
                        Box(modifier = Modifier.weight(1f))
                        ExerciseTag(state.exercise)
                    }
                    // The words get the full card width here, below the icon row, not the space
                    // left between the icon and the tag.
                    ExerciseWords(exerciseLabel(state.status), state.exercise.title, compact)
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(13.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    ExerciseIcon(state.exercise)
                    // The weight gives the words only the width left after the icon and the tag
                    // are measured. Long titles therefore wrap instead of pushing the tag out of
                    // the row.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        ExerciseWords(exerciseLabel(state.status), state.exercise.title, compact)
                    }
                    ExerciseTag(state.exercise)
                }
            }
            // The instruction and footer are outside the if/else, so both layouts show them in the
            // same order.
            Text(
                text = state.exercise.instruction,
                color = colors.muted,
                style = typography.bodySmall,
            )
            Divider(color = colors.line)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The leaf symbol is tinted with the good colour, and the footer text that follows
                // is muted.
                Symbol(UiSymbol.LEAF, Modifier.size(18.dp), colors.good)
                Text(
                    text = exerciseFoot(state),
                    color = colors.muted,
                    style = typography.caption.copy(fontSize = 12.sp),
                )
            }
        }
    }
}

/** Иконка упражнения: фон surface2, рамка 1 dp цвета line, иллюстрация во весь квадрат. */
@Composable
private fun ExerciseIcon(card: ExerciseCard) {
    val colors = LocalEvreLixColors.current
    Box(
        modifier = Modifier
            .size(EvreLixDimens.nextIcon)
            .background(colors.surface2, RoundedCornerShape(EvreLixDimens.nextIconRadius))
            .border(1.dp, colors.line, RoundedCornerShape(EvreLixDimens.nextIconRadius)),
    ) {
        // The art is sized to the full icon box. The background and border above are drawn behind
        // it and share the same rounded shape.
        ExerciseArt(exercise = card, modifier = Modifier.size(EvreLixDimens.nextIcon))
    }
}

/** Подпись (overline) и заголовок упражнения, spacing 4. */
@Composable
private fun ExerciseWords(label: String, title: String, compact: Boolean) {
    val typography = LocalEvreLixTypography.current
    val colors = LocalEvreLixColors.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = label,
            color = colors.faint,
            style = typography.overline,
        )
        // This title is marked as a heading for accessibility services, and the label above it is
        // not. Its size is 17 sp when compact and 19 sp otherwise.
        Text(
            text = title,
            modifier = Modifier.semantics { heading() },
            color = colors.ink,
            style = typography.cardTitle.copy(fontSize = if (compact) 17.sp else 19.sp),
        )
    }
}

/** Тег «E-<n>»: рамка 1 dp цвета line, EdgeInsets(H7,V3), фон прозрачный. */
@Composable
private fun ExerciseTag(card: ExerciseCard) {
    val colors = LocalEvreLixColors.current
    val typography = LocalEvreLixTypography.current
    Text(
        text = "E-${card.ordinal + 1}",
        modifier = Modifier
            .border(1.dp, colors.line, RoundedCornerShape(EvreLixDimens.tagRadius))
            .padding(horizontal = 7.dp, vertical = 3.dp),
        color = colors.faint,
        style = typography.tag,
    )
}

/** Подпись над заголовком в зависимости от состояния перерыва. */
private fun exerciseLabel(status: BreakStatus): String = when (status) {
    // UNAVAILABLE has a label of its own, which says the card applies when tracking returns.
    BreakStatus.UNAVAILABLE -> "Когда учёт вернётся"
    BreakStatus.OFF,
    BreakStatus.PAUSED,
    BreakStatus.WORKING,
    BreakStatus.REMINDER_PENDING -> "Следующее упражнение"
    BreakStatus.SELF_REST,
    BreakStatus.PREPARING,
    BreakStatus.WINDOW_OPEN,
    BreakStatus.RESPONSE_REST,
    BreakStatus.WAITING_RETURN -> "Карточка перерыва"
}

/** Нижняя строка карточки: длительность отдыха без экранов или отметка, что отдых уже идёт. */
private fun exerciseFoot(state: EvreLixUiState): String {
    // This grouping is not the same as in exerciseLabel. PREPARING and WINDOW_OPEN use the
    // break-card label but still show the planned rest length here. Only the three statuses where
    // rest is already running show the ongoing-rest text.
    val end = when (state.status) {
        BreakStatus.UNAVAILABLE,
        BreakStatus.OFF,
        BreakStatus.PAUSED,
        BreakStatus.WORKING,
        BreakStatus.REMINDER_PENDING,
        BreakStatus.PREPARING,
        BreakStatus.WINDOW_OPEN -> if (state.timingValuesKnown) {
            val minutes = state.activeSettings.restMinutes
            "$minutes ${minutesLabel(minutes)} без экранов"
        } else {
            "Отдых без экранов"
        }
        BreakStatus.SELF_REST,
        BreakStatus.RESPONSE_REST,
        BreakStatus.WAITING_RETURN -> "Отдых уже идёт"
    }
    return end
}

/**
 * Picks the Russian plural form of "minute" for a count. For example, 1 and 21 give минута, 2 to 4
 * and 22 give минуты, and 5, 11 to 14 and 112 give минут. For negative values the remainders are
 * negative in Kotlin, so they fall through to минут.
 */
private fun minutesLabel(value: Int): String {
    val mod100 = value % 100
    val mod10 = value % 10
    return when {
        // This check comes before the last-digit checks, so 11 and 111 get минут instead of
        // минута.
        mod100 in 11..14 -> "минут"
        mod10 == 1 -> "минута"
        mod10 in 2..4 -> "минуты"
        else -> "минут"
    }
}
