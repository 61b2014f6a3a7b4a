/*
 * Draws a full-screen overlay that explains how to turn blocked reminder notifications back on. It
 * takes its texts and numbered steps from three `when` expressions over `UiPlatform`, and lays out
 * a header, the steps, a note and two actions inside a width- and height-capped card. It holds no
 * visibility state of its own: every close path only calls `onClose`, and the caller decides
 * whether the dialog goes away. The only remembered state is the interaction sources and the
 * scroll position, so the dialog can be recomposed at any time without losing anything.
 */
package dev.evrelix.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.evrelix.ui.Symbol
import dev.evrelix.ui.UiPlatform
import dev.evrelix.ui.UiSymbol
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.LocalEvreLixTypography

/**
 * Help sheet shown when reminder notifications are blocked. Platform-aware: Android needs the OS
 * notification permission in Settings; macOS needs its system Notifications settings with the
 * "Banners" style.
 */
@Composable
internal fun NotificationHelpDialog(
    platform: UiPlatform,
    onClose: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Theme colours and text styles come from composition locals, so whichever theme provider
    // wraps the caller sets the card's look.
    val colors = LocalEvreLixColors.current
    val type = LocalEvreLixTypography.current
    // None of these `when` expressions has an `else` branch, so the compiler requires a branch for
    // every `UiPlatform` case; adding a platform will not compile until this, the description and
    // the steps all cover it.
    val platformName = when (platform) {
        UiPlatform.ANDROID -> "Android"
        // The desktop branch is worded only for macOS; any other desktop OS gets the same text.
        UiPlatform.DESKTOP -> "macOS"
    }
    val description = when (platform) {
        // Reminder notifications arrive via the OS on Android — the app can't force them on.
        UiPlatform.ANDROID -> "Android не разрешает приложению показывать напоминания. " +
            "Разрешение выдаётся в настройках приложения — приложение не может сделать это само."
        UiPlatform.DESKTOP -> "macOS не разрешает приложению показывать напоминания. " +
            "Это включается только в Системных настройках — приложение не может сделать это само."
    }
    // The list order is the order shown, and each step's badge number is derived from its position
    // in this list.
    val steps = when (platform) {
        UiPlatform.ANDROID -> listOf(
            "Открой «Настройки» телефона → «Приложения» → «Перерыв для глаз».",
            "Открой раздел «Уведомления».",
            "Включи «Показывать уведомления».",
        )
        UiPlatform.DESKTOP -> listOf(
            "Открой «Системные настройки» → «Уведомления».",
            "Найди в списке «Перерыв для глаз».",
            "Включи «Допускать уведомления» и выбери стиль «Баннеры».",
        )
    }
    // Kept in one value because it is used both as the visible button text and as the start of
    // that button's accessibility description, so the two stay in step.
    val openSettingsLabel = "Открыть настройки"

    // Backdrop: tap outside the card or press Escape to close. The dialog is a11y-announced as a
    // polite live region so screen readers pick up its appearance.
    val backdropInteraction = remember { MutableInteractionSource() }
    // Modifier order matters: the background fills the whole area first, and the click, key and
    // semantics handlers then cover that same full-screen box.
    val backdropModifier = Modifier
        .fillMaxSize()
        .background(colors.black.copy(alpha = 0.42f))
        .clickable(interactionSource = backdropInteraction, onClick = onClose)
        .onPreviewKeyEvent {
            // Only the key release closes the dialog; the Escape press returns false and goes on
            // to focused children. Handling just one of the two events keeps a single Escape from
            // calling `onClose` twice.
            if (it.key == Key.Escape && it.type == KeyEventType.KeyUp) {
                onClose()
                // Returning true consumes the release, so focused children never see it.
                true
            } else {
                false
            }
        }
        .semantics {
            liveRegion = LiveRegionMode.Polite
        }
    // Centering the card in a full-size box leaves the scrim visible around it, and a click on
    // that scrim calls `onClose`.
    Box(
        modifier = backdropModifier,
        contentAlignment = Alignment.Center,
    ) {
        val cardInteraction = remember { MutableInteractionSource() }
        // `widthIn` caps the width before `fillMaxWidth` takes its fraction. In a 1000dp window
        // the cap gives 460dp, and 0.92 of that is 423.2dp. In a 400dp window the cap has no
        // effect, and the card is 368dp.
        Surface(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth(0.92f)
                .heightIn(max = 620.dp)
                // Swallow clicks inside the card so they don't reach the backdrop's close.
                .clickable(interactionSource = cardInteraction, onClick = {}),
            shape = RoundedCornerShape(20.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.lineStrong),
        ) {
            // The column scrolls because the card is capped at 620dp tall. Scroll is applied
            // before padding, so the 22dp padding scrolls along with the content rather than
            // staying fixed.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Header — bell icon + title + visible close button.
                val closeInteraction = remember { MutableInteractionSource() }
                // The title's `weight(1f)` takes all the width left over, which pushes the close
                // button to the row's right edge whatever length the title has.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .background(colors.brass.copy(alpha = 0.16f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Symbol(
                            UiSymbol.BELL,
                            modifier = Modifier.size(22.dp),
                            color = colors.brass,
                        )
                    }
                    // The `heading()` semantics let screen readers jump to this title as the
                    // dialog's heading.
                    Text(
                        "Включить напоминания",
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 12.dp)
                            .semantics { heading() },
                        color = colors.ink,
                        style = type.cardTitle.copy(fontSize = 19.sp),
                    )
                    // The close target is sized to EvreLixDimens.iconTarget, which is larger than
                    // the 18dp icon, so the tap area exceeds the glyph.
                    Box(
                        modifier = Modifier
                            .size(EvreLixDimens.iconTarget)
                            .clickable(interactionSource = closeInteraction, onClick = onClose)
                            .semantics { contentDescription = "Закрыть" },
                        contentAlignment = Alignment.Center,
                    ) {
                        Symbol(
                            UiSymbol.CLOSE,
                            modifier = Modifier.size(18.dp),
                            color = colors.muted,
                        )
                    }
                }
                // Platform label + description: explain what's blocked and whose setting.
                Text(
                    platformName.uppercase(),
                    color = colors.brass,
                    style = type.micro.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.99.sp),
                )
                // The description and every step share `bodySmallTight`, so they read as one block
                // of instructions under the brass platform label.
                Text(description, color = colors.ink, style = type.bodySmallTight)
                // Path: numbered steps, each in its own row to keep them scannable on a narrow card.
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // `forEachIndexed` counts from zero, so the steps get badges "1", "2" and "3".
                    // An empty list would draw an empty column with only its spacing.
                    steps.forEachIndexed { index, step ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The badge has a fixed 22dp size, so one- and two-digit numbers sit
                            // in circles of the same size.
                            Box(
                                modifier = Modifier
                                    .size(22.dp)
                                    .background(colors.mint, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "${index + 1}",
                                    color = colors.ink,
                                    style = type.micro,
                                )
                            }
                            // Top alignment keeps the badge level with the first line of the step
                            // when the step text wraps.
                            Text(step, color = colors.ink, style = type.bodySmallTight)
                        }
                    }
                }
                // Note: timer accounting works regardless; blocked = only OS notifications hidden.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.surface2, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The check mark is drawn in the `good` colour so this note reads as
                    // reassurance rather than another warning.
                    Symbol(
                        UiSymbol.CHECK,
                        modifier = Modifier.size(16.dp),
                        color = colors.good,
                    )
                    // The text sits in a `Row` without a weight, so it gets the width left after
                    // the icon and the spacing and wraps inside it.
                    Text(
                        "Учёт перерывов работает и без уведомлений. Без них напоминание просто появится только в приложении — окно может быть свёрнуто.",
                        color = colors.muted,
                        style = type.caption,
                    )
                }
                // Actions: "Открыть настройки" is the primary CTA (sends the user to the OS panel);
                // "Позже" closes the dialog.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons have `weight(1f)`, so they split the row's width equally after
                    // the 10dp gap. "Позже" calls the same `onClose` as the backdrop, Escape and
                    // the close icon.
                    OutlinedButton(
                        onClick = onClose,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = EvreLixDimens.primaryTarget),
                        shape = RoundedCornerShape(EvreLixDimens.smallRadius),
                        border = BorderStroke(1.dp, colors.lineStrong),
                    ) {
                        Text("Позже", color = colors.ink, style = type.buttonSmall)
                    }
                    // `onOpenSettings` is the only callback this button calls. It does not call
                    // `onClose`, so the dialog stays on screen unless the caller hides it.
                    Button(
                        onClick = onOpenSettings,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = EvreLixDimens.primaryTarget)
                            .semantics {
                                // Setting `contentDescription` here makes screen readers announce
                                // this longer phrase, which starts with the same label, instead of
                                // only the visible button text.
                                contentDescription = "$openSettingsLabel: путь к разрешению напоминаний"
                            },
                        elevation = ButtonDefaults.elevation(0.dp, 0.dp, 0.dp),
                        shape = RoundedCornerShape(EvreLixDimens.smallRadius),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colors.primary,
                            contentColor = colors.primaryInk,
                        ),
                    ) {
                        // No colour is given here, so the text takes the button's `contentColor`,
                        // which is `primaryInk`. The elevation call above sets the first three
                        // positional values (default, pressed and disabled) to zero, which keeps
                        // the button flat in those states.
                        Text(openSettingsLabel, style = type.buttonSmall)
                    }
                }
            }
        }
    }
}
