package dev.evrelix.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.evrelix.ui.AccessRequestTarget
import dev.evrelix.ui.AccessRequestUi
import dev.evrelix.ui.BreakStatus
import dev.evrelix.ui.Symbol
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.UiSymbol
import dev.evrelix.ui.artwork.MascotPose
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.StatusCardColors

/** Large row pairing the countdown with the mascot in a focus-aware medallion frame. */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun HeroStatus(
    state: EvreLixUiState,
    recentMascotPose: MascotPose?,
    modifier: Modifier = Modifier,
    countdown: String? = state.countdown,
    breakSummary: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    val colors = LocalEvreLixColors.current
    // OFF and UNAVAILABLE always keep the brand accent, whatever pose was recently shown.
    val liveStatus = state.status != BreakStatus.OFF && state.status != BreakStatus.UNAVAILABLE
    // Order matters: Celebrate wins first, any other non-null pose except Wave takes the break
    // colour, and Wave or null falls back to brand.
    val accent = when {
        !liveStatus -> colors.brand
        recentMascotPose == MascotPose.Celebrate -> colors.success
        recentMascotPose != null && recentMascotPose != MascotPose.Wave -> colors.`break`
        else -> colors.brand
    }
    val summary = breakSummary
    val shape = RoundedCornerShape(EvreLixDimens.heroRadius)
    val content: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 8.dp)
                .minimumInteractiveComponentSize()
                .semantics(mergeDescendants = true) {
                    // Merged semantics make the whole row one accessibility node, so this phrase
                    // replaces the children's text; a null summary falls back to the history hint.
                    contentDescription = "${state.statusLabel}. ${state.nextEvent}. ${summary ?: "Доступна история перерывов."}"
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
                // Clipping to the circle keeps the mascot inside the 118 dp medallion; the border
                // uses the accent at 34% alpha.
                Box(
                    modifier = Modifier
                        .size(118.dp)
                        .clip(CircleShape)
                        .border(2.dp, accent.copy(alpha = 0.34f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    MascotIllustration(
                        state = state,
                        recentAction = recentMascotPose,
                        reduceMotion = false,
                        modifier = Modifier.matchParentSize()
                    )
            }
            Column(Modifier.weight(1f).padding(start = 20.dp)) {
                // Callers get state.countdown by default; passing null explicitly routes through
                // shownCountdown, which hides the value for states without a running timer, and
                // "—" fills any remaining gap.
                Text(
                    text = countdown ?: shownCountdown(state) ?: "—",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = EvreLixCountdownStyle,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("measured-value")
                )
                val subtitle = statusSub(state)
                if (subtitle != null) {
                    Text(
                        subtitle,
                        fontSize = 14.6.sp,
                        lineHeight = 20.sp,
                        color = colors.textSecondary,
                        modifier = Modifier.padding(top = 7.dp)
                    )
                }
                if (summary != null) Text(
                    summary,
                    color = colors.textSecondary,
                    fontSize = 12.5.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
    }
    when {
        // Both a label and a callback are needed for the clickable, focus-ringed surface; with
        // either missing the card is a plain, non-interactive surface.
        actionLabel != null && onAction != null -> Surface(
            onClick = onAction,
            shape = shape,
            color = colors.surface,
            contentColor = colors.textPrimary,
            border = BorderStroke(1.dp, colors.border),
            modifier = modifier
                .fillMaxWidth()
                .evreLixFocusRing(shape = shape)
        ) { content() }
        else -> Surface(shape = shape, color = colors.surface, modifier = modifier.fillMaxWidth()) { content() }
    }
}

@Composable
private fun StatusCard(
    state: EvreLixUiState,
    modifier: Modifier,
    onAction: (EvreLixUiAction) -> Unit
) {
    val colors = LocalEvreLixColors.current.statusCard
    Surface(
        shape = RoundedCornerShape(EvreLixDimens.cardRadius),
        modifier = modifier,
        color = colors.background,
        border = BorderStroke(1.dp, colors.border)
    ) {
        // The gradient is drawn over the surface colour, running from background to backgroundEnd.
        Column(Modifier.background(Brush.verticalGradient(listOf(colors.background, colors.backgroundEnd)))) {
            // Buttons wrap onto new rows when the width runs out, and their minimum widths keep
            // labels readable.
            FlowRow(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                itemSpacing = 18.dp
            ) {
                @Composable
                fun pauseAction(modifier: Modifier) =
                    PauseButton(state, colors, modifier, onAction)

                // The pause control is placed first so it leads the row.
                pauseAction(Modifier.widthIn(min = 160.dp))
                fun startBreak() = onAction(EvreLixUiAction.StartBreakNow)

                fun dismissReminder() = onAction(EvreLixUiAction.DismissReminder)

                fun snoozeFiveMinutes() = onAction(EvreLixUiAction.SnoozeFiveMinutes)
                ActionButton(
                    text = "Начать перерыв",
                    onClick = { startBreak() },
                    modifier = Modifier.widthIn(min = 160.dp),
                    variant = EvreLixButtonVariant.Primary,
                    minHeight = EvreLixDimens.primaryTarget
                )
                ActionButton(
                    text = "Пропустить",
                    onClick = { dismissReminder() },
                    modifier = Modifier.widthIn(min = 120.dp),
                    variant = EvreLixButtonVariant.Secondary,
                    minHeight = EvreLixDimens.primaryTarget
                )
                // The snooze button is left out entirely, rather than disabled, when snoozing is
                // not allowed.
                if (state.canSnooze) {
                    ActionButton(
                        text = "+5 минут",
                        onClick = { snoozeFiveMinutes() },
                        modifier = Modifier.widthIn(min = 116.dp),
                        variant = EvreLixButtonVariant.Secondary,
                        minHeight = EvreLixDimens.primaryTarget
                    )
                }
            }
        }
    }
}

@Composable
private fun PauseButton(
    state: EvreLixUiState,
    colors: StatusCardColors,
    modifier: Modifier,
    onAction: (EvreLixUiAction) -> Unit
) {
    // Paused shows a resume control that sends SetEnabled(true); every other status offers the
    // 30-minute pause.
    val paused = state.status == BreakStatus.PAUSED
    // One interaction source is shared by the button and its focus ring so the ring tracks this
    // button's focus.
    val interaction = remember { MutableInteractionSource() }
    // Disabled when controls are unavailable, the helper is off, or the status is OFF; the
    // disabled colours are the enabled ones at reduced alpha.
    val enabled = state.controlsAvailable && state.helperEnabled && state.status != BreakStatus.OFF
    val shape = RoundedCornerShape(EvreLixDimens.pauseButtonRadius)
    val colorsButton = ButtonDefaults.buttonColors(
        backgroundColor = colors.buttonBackground,
        contentColor = colors.buttonInk,
        disabledBackgroundColor = colors.buttonBackground.copy(alpha = 0.45f),
        disabledContentColor = colors.buttonInk.copy(alpha = 0.55f)
    )
    // Keyed on onAction and paused so the click lambda is rebuilt when the pause state flips; a
    // stale lambda would send the wrong action.
    Button(
        onClick = remember(onAction, paused) {
            { onAction(if (paused) EvreLixUiAction.SetEnabled(true) else EvreLixUiAction.PauseForThirtyMinutes) }
        },
        modifier = modifier
            .heightIn(min = EvreLixDimens.primaryTarget)
            .evreLixFocusRing(interaction, radius = EvreLixDimens.pauseButtonRadius),
        enabled = enabled,
        interactionSource = interaction,
        elevation = ButtonDefaults.elevation(0.dp, 0.dp, 0.dp),
        shape = shape,
        colors = colorsButton
    ) {
        Symbol(
            if (paused) UiSymbol.PLAY else UiSymbol.PAUSE,
            Modifier.size(17.dp),
            colors.buttonInk
        )
        // Single line without wrapping; the 160 dp minimum width given by StatusCard leaves room
        // for the longer label.
        Text(
            if (paused) "Продолжить" else "Пауза на 30 минут",
            Modifier.padding(start = 9.dp),
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.button
        )
    }
}

/**
 * PLATFORM_DEFAULT and NOTIFICATIONS have dedicated actions; the remaining targets are carried
 * inside RequestAccessTarget. The exhaustive when forces a decision for any new target.
 */
val AccessRequestUi.shownAction: EvreLixUiAction
    get() = when (this.target) {
        AccessRequestTarget.PLATFORM_DEFAULT -> EvreLixUiAction.RequestAccess
        AccessRequestTarget.NOTIFICATIONS -> EvreLixUiAction.RequestNotificationAccess
        AccessRequestTarget.PHONE_STATE,
        AccessRequestTarget.EXACT_ALARM,
        AccessRequestTarget.BATTERY_OPTIMIZATION -> {
            EvreLixUiAction.RequestAccessTarget(this.target)
        }
    }

/**
 * Exhaustive over BreakStatus, so adding a status fails to compile until it gets a palette.
 */
@Composable
private fun statusAccent(status: BreakStatus): StatusCardColors {
    val palette = LocalEvreLixColors.current.status
    return when (status) {
        BreakStatus.OFF, BreakStatus.PAUSED, BreakStatus.WORKING -> palette.working
        BreakStatus.PREPARING, BreakStatus.REMINDER_PENDING -> palette.preparing
        BreakStatus.WINDOW_OPEN -> palette.window
        BreakStatus.RESPONSE_REST, BreakStatus.WAITING_RETURN -> palette.rest
        BreakStatus.SELF_REST -> palette.self
        BreakStatus.UNAVAILABLE -> palette.unavailable
    }
}

/**
 * Rest states sleep and every other status shows Alert.
 */
private fun mascotPose(status: BreakStatus): MascotPose = when (status) {
    BreakStatus.OFF,
    BreakStatus.PAUSED,
    BreakStatus.WORKING,
    BreakStatus.PREPARING,
    BreakStatus.REMINDER_PENDING,
    BreakStatus.WINDOW_OPEN,
    BreakStatus.UNAVAILABLE -> MascotPose.Alert
    BreakStatus.RESPONSE_REST,
    BreakStatus.WAITING_RETURN,
    BreakStatus.SELF_REST -> MascotPose.Sleep
}

/**
 * Countdown is hidden for OFF, REMINDER_PENDING, WAITING_RETURN and UNAVAILABLE, matching the
 * statuses where statusSub returns null.
 */
private fun shownCountdown(state: EvreLixUiState): String? = when (state.status) {
    BreakStatus.WORKING, BreakStatus.PREPARING, BreakStatus.WINDOW_OPEN,
    BreakStatus.RESPONSE_REST,
    BreakStatus.SELF_REST,
    BreakStatus.PAUSED -> state.countdown
    BreakStatus.OFF,
    BreakStatus.REMINDER_PENDING,
    BreakStatus.WAITING_RETURN,
    BreakStatus.UNAVAILABLE -> null
}

private fun statusSub(state: EvreLixUiState): String? = when (state.status) {
    // The paused subtitle appears only while a countdown exists, so it never labels a missing
    // value.
    BreakStatus.PAUSED -> state.countdown?.let { "До включения помощника" }
    BreakStatus.WORKING -> "До напоминания"
    // The 30-second figure is fixed text and does not come from state.
    BreakStatus.PREPARING -> "На подготовку · 30 секунд"
    BreakStatus.WINDOW_OPEN -> "Время на начало"
    BreakStatus.RESPONSE_REST,
    BreakStatus.SELF_REST -> "Осталось отдыха"
    BreakStatus.OFF,
    BreakStatus.REMINDER_PENDING,
    BreakStatus.WAITING_RETURN,
    BreakStatus.UNAVAILABLE -> null
}
