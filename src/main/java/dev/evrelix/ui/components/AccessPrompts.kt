/*
 * Renders two notice cards in the same framed style: a fixed hint card and an access-invite card
 * filled from an AccessRequestUi. Each card emits nothing when its input says so (shown false, or
 * invite null), so callers can always place both in a layout. User choices leave only as
 * EvreLixUiAction values passed to the caller's onAction, so a card goes away only when the caller
 * supplies new shown or invite values. Buttons go through PromptButton, which picks a filled or
 * outlined button; MaterialPrimary and MaterialOnPrimary choose the filled colors from the theme's
 * isDark flag.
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
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.AccessRequestUi
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.Symbol
import dev.evrelix.ui.UiSymbol
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.LocalEvreLixTypography

/**
 * Written as Unicode escapes, so any edit must keep each escape a valid four-digit code; it is
 * internal, so other code in the module can use the same text.
 */
internal const val ScreenOffHintText =
    "\u041d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u043e\u0442\u0434\u044b\u0445 \u0441\u0447\u0438\u0442\u0430\u0435\u0442\u0441\u044f, \u0442\u043e\u043b\u044c\u043a\u043e \u043a\u043e\u0433\u0434\u0430 \u044d\u043a\u0440\u0430\u043d \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d."

@Composable
internal fun ScreenOffHintCard(
    shown: Boolean,
    onAction: (EvreLixUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before any layout means a hidden card takes no space. The card holds no state, so
    // it hides only after the caller answers DismissScreenOffHint by passing shown = false.
    if (!shown) return
    val colors = LocalEvreLixColors.current
    val typography = LocalEvreLixTypography.current
    SurfaceCard(
        color = colors.surface2,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(EvreLixDimens.noticeRadius),
        border = BorderStroke(1.dp, colors.line),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The row aligns its children to the top, so the icon stays level with the first line
            // of text when the hint wraps.
            Symbol(UiSymbol.INFO, Modifier.size(20.dp), colors.faint)
            // weight(1f) gives the text column the width left after the 20dp icon and the 10dp
            // gap, so long text wraps instead of widening the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The heading semantics let accessibility services treat the hint text as a
                // heading when moving through the screen.
                Text(
                    text = ScreenOffHintText,
                    color = colors.ink,
                    style = typography.bodySmallTight,
                    modifier = Modifier.semantics { heading() },
                )
                // Arrangement.End puts the single acknowledge button at the right edge of the
                // card.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Uses the outlined style (primary = false), and a tap only sends
                    // DismissScreenOffHint.
                    PromptButton(
                        label = "\u041f\u043e\u043d\u044f\u0442\u043d\u043e",
                        primary = false,
                    ) { onAction(EvreLixUiAction.DismissScreenOffHint) }
                }
            }
        }
    }
}

@Composable
internal fun AccessInviteRow(
    invite: AccessRequestUi?,
    onAction: (EvreLixUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null invite means no card. Like the hint card, this card hides only when the caller stops
    // passing an invite.
    if (invite == null) return
    val colors = LocalEvreLixColors.current
    val typography = LocalEvreLixTypography.current
    SurfaceCard(
        color = colors.surface2,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(EvreLixDimens.noticeRadius),
        border = BorderStroke(1.dp, colors.line),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Symbol(UiSymbol.INFO, Modifier.size(20.dp), colors.faint)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The title uses the same base style as the explanation, but in SemiBold and ink
                // color. The muted explanation below it reads as secondary text.
                Text(
                    text = invite.title,
                    color = colors.ink,
                    style = typography.bodySmallTight.copy(fontWeight = FontWeight.SemiBold),
                )
                Text(
                    text = invite.explanation,
                    color = colors.muted,
                    style = typography.bodySmallTight,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The filled button sends whatever action invite.shownAction holds, so the
                    // caller's AccessRequestUi decides what accepting does.
                    PromptButton(
                        label = invite.buttonLabel,
                        primary = true,
                    ) { onAction(invite.shownAction) }
                    // remember keeps the same interaction source across recompositions of this
                    // row.
                    val dismissInteractionSource = remember { MutableInteractionSource() }
                    // A plain TextButton, not PromptButton. It gets the same minimum height as
                    // PromptButton, so both buttons in the row share one touch-target height. It
                    // always sends DismissAccessInvite.
                    TextButton(
                        onClick = { onAction(EvreLixUiAction.DismissAccessInvite) },
                        modifier = Modifier.heightIn(min = EvreLixDimens.primaryTarget),
                        interactionSource = dismissInteractionSource,
                    ) {
                        Text(
                            text = "\u041f\u043e\u0437\u0436\u0435",
                            color = colors.muted,
                            style = typography.buttonSmall,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a one-line label in either a filled button (primary = true) or an outlined one. Both get
 * the same minimum height and small corner radius, so the two kinds line up when placed side by
 * side.
 */
@Composable
private fun PromptButton(
    label: String,
    primary: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalEvreLixColors.current
    val typography = LocalEvreLixTypography.current
    // One source feeds both the focus-ring modifier and the button, so the ring follows the
    // button's own focus and press state.
    val interactionSource = remember { MutableInteractionSource() }
    val modifier = Modifier
        .heightIn(min = EvreLixDimens.primaryTarget)
        .evreLixFocusRing(
            interactionSource = interactionSource,
            cornerRadius = EvreLixDimens.smallRadius,
        )
    if (primary) {
        // All three elevations are zero, so the filled button stays flat like the outlined one.
        Button(
            onClick = onClick,
            modifier = modifier,
            interactionSource = interactionSource,
            shape = RoundedCornerShape(EvreLixDimens.smallRadius),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = MaterialPrimary(),
                contentColor = MaterialOnPrimary(),
            ),
            elevation = ButtonDefaults.elevation(
                defaultElevation = 0.dp,
                pressedElevation = 0.dp,
                disabledElevation = 0.dp,
            ),
        ) {
            // No color is set here, so the label takes the content color from buttonColors, which
            // is MaterialOnPrimary.
            Text(
                text = label,
                style = typography.buttonSmall,
                maxLines = 1,
                textAlign = TextAlign.Center,
            )
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            interactionSource = interactionSource,
            border = BorderStroke(1.dp, colors.lineStrong),
            shape = RoundedCornerShape(EvreLixDimens.smallRadius),
        ) {
            // The outlined button has no fill to set a content color against, so the label sets
            // ink explicitly.
            Text(
                text = label,
                style = typography.buttonSmall,
                maxLines = 1,
                color = colors.ink,
            )
        }
    }
}

// Primary button fill: the "good" accent in dark theme, the primary color otherwise.
@Composable
private fun MaterialPrimary(): Color {
    val colors = LocalEvreLixColors.current
    return if (colors.isDark) colors.good else colors.primary
}

// Content color matching MaterialPrimary.
@Composable
private fun MaterialOnPrimary(): Color {
    val colors = LocalEvreLixColors.current
    return if (colors.isDark) colors.onGood else colors.primaryInk
}
