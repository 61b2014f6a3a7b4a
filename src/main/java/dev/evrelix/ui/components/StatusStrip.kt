/*
 * Turns the helper's UI state into a tinted status strip with a symbol, a bold title, a muted
 * subtitle and at most one button. StatusStrip derives a few flags from the state and uses them to
 * pick the tone, the text and an optional label/action pair. It then lays these out in a Row, or
 * in a Column when a compact strip with a button meets a large font scale. StripWords draws the
 * symbol and the text. StripActionSlot emits nothing when there is no pair, and otherwise hands it
 * to StripAction, which draws the outlined button with a focus ring and an accessibility
 * description.
 */
package dev.evrelix.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.evrelix.ui.BreakStatus
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.NotificationUiState
import dev.evrelix.ui.Symbol
import dev.evrelix.ui.UiSymbol
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.LocalEvreLixTypography
import dev.evrelix.ui.theme.StripToneColors

/**
 * compact selects the smaller height, padding and font; every button press is reported through
 * onAction with the action chosen here.
 */
@Composable
internal fun StatusStrip(
    state: EvreLixUiState,
    compact: Boolean,
    onAction: (EvreLixUiAction) -> Unit,
) {
    val colors = LocalEvreLixColors.current
    val paused = state.status == BreakStatus.PAUSED
    // Active means the helper is switched on and not paused, so a disabled helper and a paused one
    // both count as inactive for the tone below.
    val active = state.helperEnabled && !paused
    val unavailable = state.status == BreakStatus.UNAVAILABLE
    // Notification status only matters while the helper is actually running and its status is
    // known; in any other case a missing permission is not flagged.
    val notificationsNeedAttention = active &&
        !unavailable &&
        state.notificationState != NotificationUiState.GRANTED
    // This flag is not gated by active, but it is read only in branches reached after paused,
    // disabled and unavailable have been ruled out, so there it always implies
    // notificationsNeedAttention.
    val notificationsDenied = state.notificationState == NotificationUiState.DENIED
    // The first matching branch wins, so a paused strip uses the pause tone even if notifications
    // are also off.
    val tone =
        when {
            paused -> colors.strip.pause
            !active -> colors.strip.off
            notificationsNeedAttention -> colors.strip.notify
            else -> colors.strip.on
        }
    // Branch order sets priority: a missing host connection overrides everything and leaves an
    // empty subtitle. Each subtitle starts with " · " because StripWords appends it straight after
    // the title. A pause with no countdown shows "—".
    val (symbol, title, subtitle) =
        when {
            !state.hostConnected -> Triple(UiSymbol.INFO, "Проверяю…", "")
            paused ->
                Triple(
                    UiSymbol.PAUSE,
                    "Помощник на паузе",
                    " · ещё ${state.countdown ?: "—"}",
                )
            !state.helperEnabled ->
                Triple(UiSymbol.INFO, "Помощник выключен", " · включи, чтобы получать напоминания")
            unavailable ->
                Triple(UiSymbol.INFO, "Помощник работает", " · проверяем учёт")
            notificationsDenied ->
                Triple(UiSymbol.BELL, "Помощник работает", " · напоминания запрещены в системе")
            notificationsNeedAttention ->
                Triple(UiSymbol.BELL, "Помощник работает", " · напоминания выключены")
            else ->
                Triple(UiSymbol.CHECK, "Помощник работает", " · уведомления включены")
        }
    // Необязательное действие справа от текста.
    val statusActionLabel: String? =
        if (paused) {
            "Включить сейчас".takeIf { state.controlsAvailable }
        } else if (!state.helperEnabled) {
            "Включить".takeIf { state.controlsAvailable }
        } else if (notificationsNeedAttention) {
            // Notification labels are not gated by controlsAvailable, unlike the two enable labels
            // above.
            if (notificationsDenied) "Как включить" else "Включить"
        } else {
            null
        }
    // These branches must keep the same conditions and order as the label and description, or a
    // label could be paired with the wrong action.
    val statusAction: EvreLixUiAction? =
        when {
            paused -> EvreLixUiAction.SetEnabled(true).takeIf { state.controlsAvailable }
            !state.helperEnabled -> EvreLixUiAction.SetEnabled(true).takeIf { state.controlsAvailable }
            notificationsNeedAttention ->
                if (notificationsDenied) {
                    EvreLixUiAction.OpenNotificationHelp
                } else {
                    EvreLixUiAction.RequestNotificationAccess
                }
            else -> null
        }
    val statusActionDescription: String? =
        when {
            paused -> "Снять паузу и продолжить".takeIf { state.controlsAvailable }
            !state.helperEnabled -> "Включить помощника".takeIf { state.controlsAvailable }
            notificationsNeedAttention ->
                if (notificationsDenied) {
                    "Открыть настройки уведомлений"
                } else {
                    "Включить уведомления"
                }
            else -> null
        }
    // The button appears only when both parts exist; for example, a paused helper with
    // controlsAvailable false gets a null label and a null action, so no button is shown.
    val actionPair: Pair<String, EvreLixUiAction>? =
        if (statusActionLabel != null && statusAction != null) statusActionLabel to statusAction else null

    SurfaceCard(
        color = tone.background,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(EvreLixDimens.stripRadius),
        border = BorderStroke(1.dp, tone.border),
    ) {
        // В узком режиме при крупном шрифте действие уходит под текст.
        val wordsNeedRoomOfTheirOwn =
            compact && actionPair != null && LocalDensity.current.fontScale >= 1.5f
        if (wordsNeedRoomOfTheirOwn) {
            // The button gets the full width under the text, so its single-line label is not
            // squeezed beside the wrapped words.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                StripWords(symbol, tone, title, subtitle, compact = true)
                StripActionSlot(
                    actionPair,
                    statusActionDescription,
                    state.controlsAvailable,
                    onAction,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            // Без действия отступы сверху и снизу больше.
            Row(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(
                        min = if (compact) EvreLixDimens.stripMinHeightCompact else EvreLixDimens.stripMinHeight,
                    )
                    .padding(
                        start = if (compact) 12.dp else 14.dp,
                        top = if (actionPair != null) 2.dp else 6.dp,
                        end = if (compact) 6.dp else 8.dp,
                        bottom = if (actionPair != null) 2.dp else 6.dp,
                    ),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the words whatever width is left after the button, so long text
                // wraps instead of pushing the button off the strip.
                StripWords(symbol, tone, title, subtitle, compact, Modifier.weight(1f))
                // The button's enabled state follows controlsAvailable in every case, so a
                // notification button is still shown but is disabled when controls are
                // unavailable.
                StripActionSlot(
                    actionPair,
                    statusActionDescription,
                    state.controlsAvailable,
                    onAction,
                )
            }
        }
    }
}

@Composable
private fun StripActionSlot(
    action: Pair<String, EvreLixUiAction>?,
    description: String?,
    enabled: Boolean,
    onAction: (EvreLixUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Emitting nothing here leaves spacedBy in the parent with no second child, so no trailing gap
    // appears.
    if (action == null) return
    StripAction(
        label = action.first,
        action = action.second,
        description = description,
        enabled = enabled,
        onAction = onAction,
        modifier = modifier,
    )
}

// Знак, затем заголовок состояния и подзаголовок одним текстом с переносом.
@Composable
private fun StripWords(
    symbol: UiSymbol,
    tone: StripToneColors,
    title: String,
    subtitle: String,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalEvreLixColors.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The symbol keeps a fixed size and only its tint follows the tone; the text beside it
        // takes all the remaining width.
        Symbol(
            symbol,
            Modifier.size(EvreLixDimens.symbolSmall),
            color = tone.icon,
        )
        Text(
            text =
            buildAnnotatedString {
                // Title and subtitle share one Text so they wrap as a single run; only their
                // colour and weight differ.
                withStyle(SpanStyle(color = colors.ink, fontWeight = FontWeight.SemiBold)) {
                    append(title)
                }
                withStyle(SpanStyle(color = colors.muted, fontWeight = FontWeight.Normal)) {
                    append(subtitle)
                }
            },
            modifier = Modifier.weight(1f),
            style = LocalEvreLixTypography.current.bodySmallTight.copy(
                fontSize = if (compact) 12.5.sp else 13.sp,
            ),
            softWrap = true,
        )
    }
}

@Composable
private fun StripAction(
    label: String,
    action: EvreLixUiAction,
    description: String?,
    enabled: Boolean,
    onAction: (EvreLixUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same interaction source goes to both the focus ring and the button, so the ring reacts
    // to the button's own focus and press state.
    val interaction = remember { MutableInteractionSource() }
    val colors = LocalEvreLixColors.current
    // onClick is remembered and keyed on onAction and action, so the lambda is rebuilt only when
    // one of them changes.
    OutlinedButton(
        onClick = remember(onAction, action) { { onAction(action) } },
        modifier =
            modifier
                .heightIn(min = EvreLixDimens.stripActionHeight)
                .evreLixFocusRing(interaction, cornerRadius = EvreLixDimens.smallRadius)
                // Описание для специальных возможностей; видимая подпись не меняется.
                .then(
                    if (description != null) {
                        Modifier.semantics { contentDescription = description }
                    } else {
                        // Without a description the chain is left unchanged, and the visible label
                        // alone describes the button.
                        Modifier
                    },
                ),
        enabled = enabled,
        interactionSource = interaction,
        shape = RoundedCornerShape(EvreLixDimens.smallRadius),
        border = BorderStroke(1.dp, colors.lineStrong),
    ) {
        // The label never wraps, which is why the compact large-font layout moves the button onto
        // its own full-width line.
        Text(label, style = LocalEvreLixTypography.current.buttonSmall, softWrap = false, maxLines = 1)
    }
}
