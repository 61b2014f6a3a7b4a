/*
 * Builds the settings screen from an EvreLixUiState: a card with one timing row per TimingField
 * entry, an Android-only access section, and fixed explanatory texts. It keeps no value of its
 * own. Every row draws the saved value it is given. Chip taps, slider taps and drags, arrow keys
 * and accessibility setProgress all go into one onValueChange lambda, which sends
 * EvreLixUiAction.SetTiming. So a row only changes after the caller puts the new value into
 * savedSettings. Access rows send RequestAccessTarget with their own target.
 */
package dev.evrelix.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.evrelix.ui.AccessRowUi
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.TimingField
import dev.evrelix.ui.UiPlatform
import dev.evrelix.ui.value
import dev.evrelix.ui.components.SurfaceCard
import dev.evrelix.ui.components.evreLixFocusRing
import dev.evrelix.ui.components.politeStatus
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.LocalEvreLixTypography
import kotlin.math.roundToInt

/**
 * Fixed chip values for each field. WORK offers 15–60, and WINDOW and REST share the 1–10 set. A
 * chip is shown as selected only when its value equals the saved value exactly.
 */
private val TimingField.presets: List<Int>
    get() = when (this) {
        TimingField.WORK -> listOf(15, 30, 45, 60)
        TimingField.WINDOW, TimingField.REST -> listOf(1, 3, 5, 10)
    }

/**
 * Title text for each row. It is also marked as a heading, so screen readers can jump between the
 * three rows.
 */
private val TimingField.rowTitle: String
    get() = when (this) {
        TimingField.WORK -> "Между напоминаниями"
        TimingField.WINDOW -> "Время на начало"
        TimingField.REST -> "Длительность отдыха"
    }

/**
 * Longer explanation shown under each row title, in the muted caption style.
 */
private val TimingField.rowDescription: String
    get() = when (this) {
        TimingField.WORK -> "Сколько времени пользоваться устройством до следующего напоминания"
        TimingField.WINDOW -> "За сколько минут после напоминания нужно начать отдых"
        TimingField.REST -> "Сколько минут длится один перерыв без экранов"
    }

/**
 * Spoken name of each field, used in chip content descriptions and as the slider's
 * contentDescription. It currently matches rowTitle word for word, but it is kept separate and
 * internal so it can change without touching the visible title.
 */
internal val TimingField.accessibilityName: String
    get() = when (this) {
        TimingField.WORK -> "Между напоминаниями"
        TimingField.WINDOW -> "Время на начало"
        TimingField.REST -> "Длительность отдыха"
    }

/**
 * Top-level settings column, limited to settingsCardMax width and centred. compact and tight are
 * only passed down to pick smaller paddings, corner radii and value font sizes. onAction is the
 * only way this screen reports changes.
 */
@Composable
internal fun SettingsScreen(
    state: EvreLixUiState,
    compact: Boolean,
    tight: Boolean,
    onAction: (EvreLixUiAction) -> Unit,
) {
    val colors = LocalEvreLixColors.current
    val typography = LocalEvreLixTypography.current
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = EvreLixDimens.settingsCardMax).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "Изменения сохраняются сразу и начнут действовать со следующего рабочего интервала. Текущий отсчёт не изменится.",
                Modifier.widthIn(max = 700.dp),
                colors.muted,
                style = typography.bodySmallTight,
            )
            // When settings are unavailable, the rows are still drawn but disabled through enabled
            // = settingsAvailable. The reason text uses settingsUnavailableReason and falls back
            // to the general unavailableReason when that is null.
            if (!state.settingsAvailable) {
                Text(
                    state.settingsUnavailableReason ?: state.unavailableReason,
                    Modifier.politeStatus(),
                    colors.muted,
                    style = typography.bodySmallTight,
                )
            }
            // Without known timing values the whole card is replaced by a single placeholder line,
            // so TimingRow never receives values from an unloaded state.
            if (state.timingValuesKnown) {
                Surface(
                    shape = RoundedCornerShape(if (compact) 18.dp else 22.dp),
                    color = colors.surface,
                    border = BorderStroke(1.dp, colors.line),
                ) {
                    Column {
                        // Draws a 1 dp divider before every row except the first, so N rows get
                        // N−1 separators.
                        TimingField.entries.forEachIndexed { index, field ->
                            if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(colors.line))
                            // The onValueChange lambda is remembered per onAction and field, so it
                            // keeps the same identity across recompositions. TimingPresets keys
                            // its own remembered chip callbacks on this lambda, so an unstable
                            // lambda would rebuild them each time.
                            TimingRow(
                                field = field,
                                saved = state.savedSettings.value(field),
                                active = state.activeSettings.value(field),
                                enabled = state.settingsAvailable,
                                compact = compact,
                                tight = tight,
                                onValueChange = remember(onAction, field) {
                                    { onAction(EvreLixUiAction.SetTiming(field, it)) }
                                },
                            )
                        }
                    }
                }
            } else Text("Сохранённые настройки пока недоступны.", color = colors.muted, style = typography.bodySmallTight)

            // The access section appears only on Android and only when there is at least one row
            // or a hint to show. An empty list with a null hint hides it entirely.
            if (state.platform == UiPlatform.ANDROID && (state.accessRows.isNotEmpty() || state.accessHint != null)) {
                AccessSection(state, compact, onAction)
            }
            Text(
                "30 / 5 / 3 — исходные значения прототипа, а не медицинская норма.",
                color = colors.faint, style = typography.micro.copy(fontSize = 12.sp),
            )
        }
    }
}

/**
 * Heading plus a bordered card of access rows with dividers between them. An optional hint caption
 * follows the card.
 */
@Composable
private fun AccessSection(state: EvreLixUiState, compact: Boolean, onAction: (EvreLixUiAction) -> Unit) {
    val colors = LocalEvreLixColors.current
    val typography = LocalEvreLixTypography.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Доступы", Modifier.semantics { heading() }, colors.ink, style = typography.sectionTitle)
        SurfaceCard(
            colors.surface,
            shape = RoundedCornerShape(if (compact) 18.dp else 22.dp),
            border = BorderStroke(1.dp, colors.line),
        ) {
            Column {
                state.accessRows.forEachIndexed { index, ui ->
                    if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(colors.line))
                    AccessRow(ui, compact, onAction)
                }
            }
        }
        state.accessHint?.let {
            Text(it, color = colors.muted, style = typography.caption)
        }
    }
}

/**
 * One access entry: title and status side by side, then the explanation, and an optional action
 * button. mergeDescendants on the column lets assistive services read the texts as one item.
 */
@Composable
private fun AccessRow(
    ui: AccessRowUi,
    compact: Boolean,
    onAction: (EvreLixUiAction) -> Unit,
) {
    val colors = LocalEvreLixColors.current
    val typography = LocalEvreLixTypography.current
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = if (compact) 18.dp else 24.dp, vertical = if (compact) 16.dp else 18.dp)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                ui.title,
                Modifier.weight(1f),
                colors.ink,
                style = typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
            )
            // The status takes only its natural width next to the weighted title and wraps to at
            // most two lines, so long statuses squeeze the title rather than overflow.
            Text(
                ui.status,
                color = colors.muted,
                maxLines = 2,
                style = typography.micro.copy(fontWeight = FontWeight.Medium),
            )
        }
        Text(ui.explanation, color = colors.muted, style = typography.caption)
        // The button exists only when the row has an actionLabel. actionEnabled can still show it
        // greyed out.
        ui.actionLabel?.let { label ->
            val source = remember { MutableInteractionSource() }
            // Keyed on ui as well as onAction, so a row whose target changes gets a new click
            // lambda instead of one holding the old target.
            OutlinedButton(
                onClick = remember(onAction, ui) { { onAction(EvreLixUiAction.RequestAccessTarget(ui.target)) } },
                Modifier
                    .padding(top = 4.dp)
                    .heightIn(min = EvreLixDimens.primaryTarget)
                    .evreLixFocusRing(source, cornerRadius = EvreLixDimens.smallRadius),
                enabled = ui.actionEnabled,
                interactionSource = source,
                shape = RoundedCornerShape(EvreLixDimens.smallRadius),
                border = BorderStroke(1.dp, colors.lineStrong),
            ) {
                Text(label, maxLines = 1, style = typography.buttonSmall)
            }
        }
    }
}

/**
 * One timing setting: title block, big saved value, optional pending-change note, then presets and
 * slider. Layout switches between side-by-side and stacked. Both layouts show the same widgets
 * with the same saved value and callback; only placement differs.
 */
@Composable
private fun TimingRow(
    field: TimingField,
    saved: Int,
    active: Int,
    enabled: Boolean,
    compact: Boolean,
    tight: Boolean,
    onValueChange: (Int) -> Unit,
) {
    val colors = LocalEvreLixColors.current
    val typography = LocalEvreLixTypography.current
    val density = LocalDensity.current
    val fieldStyle = MaterialTheme.typography.subtitle1.copy(letterSpacing = (-0.15).sp)
    // A font scale of 1.5 or more counts as enlarged text and forces the stacked layout even on
    // wide screens.
    val accessibilityFontScale = density.fontScale >= 1.5f
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Side-by-side layout only when there is room and the font scale is not enlarged.
        val wide = maxWidth >= 580.dp && !accessibilityFontScale
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = if (compact) 18.dp else 24.dp, vertical = if (compact) 18.dp else 21.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        field.rowTitle,
                        Modifier.semantics { heading() },
                        color = colors.ink,
                        style = fieldStyle,
                    )
                    Text(field.rowDescription, color = colors.muted, style = typography.caption)
                    // Range hint built from the field's own minimum and maximum, so it stays in
                    // step with the limits the slider clamps to.
                    Text(
                        "${field.minimum}–${field.maximum} минут · шаг 1",
                        color = colors.faint,
                        style = typography.micro.copy(
                            fontSize = 11.sp,
                            fontFeatureSettings = "tnum",
                        ),
                    )
                }
                // Exactly one of this and the call below runs. In wide mode the value sits to the
                // right of the title column; otherwise it goes under it.
                if (wide) TimingValue(saved, compact = compact, tight = tight)
            }
            if (!wide) TimingValue(saved, compact = compact, tight = tight)
            // Shown only while a saved change has not taken effect yet. For example, active 30 and
            // saved 45 gives a note that 30 applies now and 45 from the next interval.
            if (saved != active) Text(
                "Сейчас: $active мин. Со следующего интервала: $saved мин",
                color = colors.muted,
                style = typography.caption,
            )
            // Wide mode puts the chips and slider in one row, and the slider takes the leftover
            // width through weight(1f). Stacked mode gives the slider the full width below the
            // chips.
            if (wide) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    TimingPresets(field, saved, enabled, onValueChange = onValueChange)
                    TimingSlider(
                        value = saved,
                        field = field,
                        enabled = enabled,
                        onValueChange = onValueChange,
                        modifier = Modifier.weight(1f),
                    )
                }
            } else {
                Column(Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    TimingPresets(field, saved, enabled, onValueChange = onValueChange)
                    TimingSlider(
                        value = saved,
                        field = field,
                        enabled = enabled,
                        onValueChange = onValueChange,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Picks the Russian plural form of the minutes word from the last two digits. 11–14 is checked
 * first so that 11 and 12 do not match the one and two-to-four rules. Examples: 1 and 21 give the
 * singular form, 3 and 24 the few form, 12, 25 and 0 the many form. Negative input leaves negative
 * remainders and always falls through to the else branch.
 */
fun minutesWord(value: Int): String {
    val hundred = value % 100; val ten = value % 10
    return when {
        hundred in 11..14 -> "минут"
        ten == 1 -> "минута"
        ten in 2..4 -> "минуты"
        else -> "минут"
    }
}

/**
 * Large saved number followed by a small unit label. alignByBaseline lines up the two texts
 * despite their different font sizes. tight wins over compact when both are set, giving 24 sp,
 * then 26 sp, otherwise 30 sp.
 */
@Composable
private fun TimingValue(saved: Int, compact: Boolean, tight: Boolean) {
    val colors = LocalEvreLixColors.current
    val typography = LocalEvreLixTypography.current
    Row(verticalAlignment = Alignment.Top) {
        Text(
            saved.toString(),
            Modifier.alignByBaseline(),
            colors.ink,
            style = typography.settingValue.copy(fontSize = if (tight) 24.sp else if (compact) 26.sp else 30.sp),
        )
        Spacer(Modifier.widthIn(min = 5.dp))
        Text(
            "мин",
            Modifier.alignByBaseline(),
            colors.muted,
            style = typography.micro.copy(fontSize = 11.5.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Chips wrap to new lines in a FlowRow when space runs out. Each chip's callback is remembered per
 * option, so the chips keep their lambdas across recompositions.
 */
@Composable
private fun TimingPresets(
    field: TimingField,
    selected: Int,
    enabled: Boolean,
    onValueChange: (Int) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        field.presets.forEach { option ->
            TimingChip(
                label = option.toString(),
                description = "${field.accessibilityName}: $option мин",
                selected = option == selected,
                enabled = enabled,
                onClick = remember(onValueChange, option) { { onValueChange(option) } },
            )
        }
    }
}

/**
 * Radio-style pill. The outer Box gives a touch target of at least iconTarget height and carries
 * focus, semantics and selection. The inner 36 dp pill is only the visual part.
 */
@Composable
private fun TimingChip(
    label: String,
    description: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalEvreLixColors.current
    val typography = LocalEvreLixTypography.current
    val source = remember { MutableInteractionSource() }
    // In dark themes selection uses the good colour pair instead of primary, matching the slider's
    // activeColor choice.
    val activeColor = if (colors.isDark) colors.good else colors.primary
    val onActiveColor = if (colors.isDark) colors.onGood else colors.primaryInk
    val shape = RoundedCornerShape(50)
    val fill = if (selected) activeColor else colors.surface
    val stroke = if (selected) activeColor else colors.line
    // Disabled wins over selected, so a selected chip in a disabled row shows dimmed muted text on
    // the active fill.
    val textColor = when {
        !enabled -> colors.muted.copy(alpha = 0.55f)
        selected -> onActiveColor
        else -> colors.muted
    }
    Box(
        Modifier
            .heightIn(min = EvreLixDimens.iconTarget)
            .evreLixFocusRing(source, cornerRadius = 999.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = description
                // The spoken state mirrors textColor's order: disabled is reported before
                // selected.
                stateDescription = when {
                    !enabled -> "Недоступно"
                    selected -> "Выбрано"
                    else -> "Не выбрано"
                }
            }
            .selectable(
                selected = selected,
                enabled = enabled,
                onClick = onClick,
                role = Role.RadioButton,
                interactionSource = source,
                indication = LocalIndication.current,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .height(36.dp)
                .clip(shape)
                .background(fill)
                .border(1.dp, stroke, shape)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label's own semantics are cleared because the outer node already speaks the full
            // description. Otherwise the bare number would be read a second time.
            Text(
                label,
                Modifier.clearAndSetSemantics {},
                textColor,
                maxLines = 1,
                style = typography.chip.copy(fontFeatureSettings = "tnum"),
            )
        }
    }
}

/**
 * Custom integer slider drawn on a Canvas. It never holds its own position: every input computes a
 * new clamped integer and passes it to onValueChange, and the thumb moves only when value comes
 * back changed.
 */
@Composable
private fun TimingSlider(
    value: Int,
    field: TimingField,
    enabled: Boolean,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalEvreLixColors.current
    val activeColor = if (colors.isDark) colors.good else colors.primary
    val source = remember { MutableInteractionSource() }
    // min and max come from the field and bound every path: keys, pointer and setProgress.
    val min = field.minimum; val max = field.maximum
    val fillColor = if (enabled) activeColor else colors.faint
    val trackColor = if (enabled) colors.surface3 else colors.surface3.copy(alpha = 0.6f)
    val thumbColor = if (enabled) colors.surface else colors.surface2

    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = EvreLixDimens.iconTarget)
            .focusable(enabled, source)
            .evreLixFocusRing(source, cornerRadius = 12.dp)
            .onKeyEvent { event ->
                if (!enabled || event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Left and Down step down, Right and Up step up, and Home and End jump to the
                // ends. All results are clamped. At max, Right gives max+1, which clamps back to
                // max, so no callback fires, yet the key is still consumed.
                val next = when (event.key) {
                    Key.DirectionLeft, Key.DirectionDown -> value - 1
                    Key.DirectionRight, Key.DirectionUp -> value + 1
                    Key.MoveHome -> min
                    Key.MoveEnd -> max
                    else -> return@onKeyEvent false
                }.coerceIn(min, max)
                if (next != value) onValueChange(next)
                true
            }
            .pointerInput(min, max, enabled) {
                if (!enabled) return@pointerInput
                // This 11 dp inset equals the thumb radius and the Canvas inset, so touch
                // positions map onto the drawn track ends. Example with a 1..10 range and 200 px
                // between the insets: x = inset + 100 gives 0.5 × 9 = 4.5, which rounds to 5, so
                // the value is 6. coerceAtLeast(1f) avoids dividing by zero or a negative width on
                // very narrow sliders.
                val inset = 11.dp.toPx()
                // Maps a horizontal position on the track to a minute value.
                fun valueAt(x: Float): Int =
                    min + (((x - inset) / (size.width - 2f * inset).coerceAtLeast(1f)).coerceIn(0f, 1f) * (max - min)).roundToInt()
                awaitEachGesture {
                    // A tap jumps straight to the touched value, then dragging keeps reporting by
                    // pointer id. Changes are consumed so enclosing scroll containers do not also
                    // react. Unlike the key path, repeated identical values are not filtered.
                    val down = awaitFirstDown()
                    down.consume()
                    onValueChange(valueAt(down.position.x))
                    drag(down.id) { change ->
                        change.consume()
                        onValueChange(valueAt(change.position.x))
                    }
                }
            }
            .semantics(mergeDescendants = false) {
                contentDescription = field.accessibilityName
                stateDescription = "$value ${minutesWord(value)}"
                // steps is the number of stops between the ends for one-minute steps. A 1..10
                // range gives 8, and ranges one wide or less give 0.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    value.toFloat(),
                    min.toFloat()..max.toFloat(),
                    (max - min - 1).coerceAtLeast(0),
                )
                // Accessibility services may request fractional values. They are rounded and
                // clamped like the other input paths. A disabled slider exposes no action and is
                // marked disabled.
                if (enabled) setProgress { onValueChange(it.roundToInt().coerceIn(min, max)); true } else disabled()
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxWidth().height(28.dp)) {
            // Fraction along the track. For example, value 5 in 1..10 gives 4/9 ≈ 0.44 of the
            // distance between the insets.
            val fraction = ((value - min).toFloat() / (max - min).toFloat()).coerceIn(0f, 1f)
            val inset = 11.dp.toPx()
            val track = 3.dp.toPx()
            val center = size.height / 2f
            // The drawable span runs from inset to width − inset, the same span valueAt maps from.
            val right = size.width - inset
            val thumb = inset + (right - inset) * fraction
            drawLine(trackColor, Offset(inset, center), Offset(right, center), 6.dp.toPx(), StrokeCap.Round)
            // The filled part is drawn only when the thumb is right of the start, meaning the
            // value is above min.
            if (thumb > inset) {
                drawLine(fillColor, Offset(inset, center), Offset(thumb, center), 6.dp.toPx(), StrokeCap.Round)
            }
            // The thumb radius equals the inset, so at either end the circle still fits inside the
            // Canvas width.
            drawCircle(thumbColor, inset, Offset(thumb, center))
            // The ring radius is pulled in by half the 3 dp stroke, so the stroke's outer edge
            // lines up with the filled thumb's edge.
            drawCircle(fillColor, inset - track / 2f, Offset(thumb, center), style = Stroke(track))
        }
    }
}
