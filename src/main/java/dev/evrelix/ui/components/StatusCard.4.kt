package dev.evrelix.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.UiSymbol
import dev.evrelix.ui.Symbol
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.LocalEvreLixTypography
import dev.evrelix.ui.theme.StatusCardColors

/*
 * Unavailable details section: a toggle button that expands a card with the
 * reason and diagnostic text, plus an optional recovery action.
 */
@Composable
private fun UnavailableDetails(
    state: EvreLixUiState,
    colors: StatusCardColors,
    onAction: (EvreLixUiAction) -> Unit
) {
    // Plain remember, so the section starts collapsed each time it enters composition.
    var expanded by remember { mutableStateOf(false) }
    // The same interaction source is passed to the focus ring and to the button, so the ring
    // follows the button's own focus.
    val interaction = remember { MutableInteractionSource() }
    val tokens = LocalEvreLixColors.current
    TextButton(
        onClick = { expanded = !expanded },
        modifier = Modifier
            .heightIn(min = EvreLixDimens.primaryTarget)
            .evreLixFocusRing(interaction)
            .semantics {
                // Screen readers get the expanded or collapsed state here, separately from the
                // label text.
                stateDescription = if (expanded) "Развёрнуто" else "Свёрнуто"
            },
        interactionSource = interaction
    ) {
        Text(if (expanded) "Скрыть подробности" else "Подробности")
        // The chevron turns 180 degrees when expanded.
        Symbol(
            symbol = UiSymbol.CHEVRON,
            modifier = Modifier
                .padding(start = 6.dp)
                .size(18.dp)
                .rotate(if (expanded) 180f else 0f),
            tint = colors.ink
        )
    }

    if (expanded) {
        SurfaceCard(
            color = tokens.surface,
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, tokens.line)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    "Я не смог проверить, чем закончился отдых. Это не пропуск: "
                        + "серия, счёт и награды сохраняются. После восстановления "
                        + "начнётся новый рабочий интервал.",
                    color = tokens.muted,
                    style = LocalEvreLixTypography.current.caption
                )
                Text(
                    state.unavailableReason,
                    color = tokens.muted,
                    style = LocalEvreLixTypography.current.caption,
                    modifier = Modifier.politeStatus()
                )
                // The diagnostic line is optional, while the reason above is always shown.
                if (state.diagnosticDetail != null) {
                    Text(
                        state.diagnosticDetail,
                        color = tokens.faint,
                        style = LocalEvreLixTypography.current.micro
                    )
                }
            }
        }
    }

    // An explicit recovery label always wins. Without one, the generic label appears only when
    // controls are available, and with neither there is no recovery button.
    val recoveryLabel = state.recoveryLabel
        ?: if (state.controlsAvailable) "Продолжить" else null
    // This sits outside the expanded block, so the recovery action stays visible even while the
    // details are collapsed.
    if (recoveryLabel != null) {
        InlineActionButton(recoveryLabel, colors) {
            onAction(EvreLixUiAction.Recover)
        }
    }
}
