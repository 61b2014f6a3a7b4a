/*
 * Draws a full-width rounded, bordered notice card with an optional leading symbol, a message and
 * an optional outlined action button. NoticeBanner lays out the symbol and a text column, and adds
 * NoticeAction only when an AccessRequestUi is given. A button click passes that request's
 * shownAction to the caller's onAction callback.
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
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.AccessRequestUi
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.Symbol
import dev.evrelix.ui.UiSymbol
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.LocalEvreLixTypography

/**
 * The symbol defaults to INFO, and passing null drops the icon. The caller's modifier goes on the
 * outer card, with fillMaxWidth added after it.
 */
@Composable
fun NoticeBanner(
    text: String,
    symbol: UiSymbol? = UiSymbol.INFO,
    action: AccessRequestUi? = null,
    onAction: (EvreLixUiAction) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = LocalEvreLixColors.current
    SurfaceCard(
        color = colors.surface2,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(EvreLixDimens.noticeRadius),
        border = BorderStroke(1.dp, colors.line),
    ) {
        // Top alignment keeps the icon level with the first text line when the message wraps.
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only CHECK is tinted with colors.good. Every other symbol uses colors.faint.
            if (symbol != null) Symbol(
                symbol = symbol,
                modifier = Modifier.size(20.dp),
                color = if (symbol == UiSymbol.CHECK) colors.good else colors.faint,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = text,
                    modifier = Modifier.politeStatus(),
                    color = colors.ink,
                    style = LocalEvreLixTypography.current.bodySmall,
                )
                // Without an action, no button is composed and the default no-op onAction is never
                // used.
                if (action != null) {
                    NoticeAction(
                        action = action,
                        onAction = onAction,
                    )
                }
            }
        }
    }
}

@Composable
private fun NoticeAction(action: AccessRequestUi, onAction: (EvreLixUiAction) -> Unit) {
    // One remembered source is shared by the button and evreLixFocusRing, so the ring reacts to
    // this button's interactions across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val colors = LocalEvreLixColors.current
    OutlinedButton(
        onClick = { onAction(action.shownAction) },
        modifier = Modifier
            .heightIn(min = EvreLixDimens.primaryTarget)
            .evreLixFocusRing(interactionSource),
        interactionSource = interactionSource,
        border = BorderStroke(1.dp, colors.lineStrong),
    ) {
        Text(action.buttonLabel)
    }
}
