package dev.evrelix.ui.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.BreakStatus
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixTypography
import dev.evrelix.ui.theme.StatusCardColors

@Composable
private fun HelperSwitch(
    state: EvreLixUiState,
    colors: StatusCardColors,
    modifier: Modifier,
    onAction: (EvreLixUiAction) -> Unit,
) {
    val paused = state.status == BreakStatus.PAUSED
    // One interaction source feeds both the focus ring and toggleable, so the ring follows the
    // same focus and press state as the toggle.
    val source = remember { MutableInteractionSource() }
    // Padding comes after toggleable, so the touch target covers the whole row, and the row never
    // drops below helperMinHeight. When controls are unavailable the row is dimmed to 0.62 alpha
    // and the toggle is disabled.
    Row(
        modifier =
            modifier
                .heightIn(min = EvreLixDimens.helperMinHeight)
                .alpha(if (state.controlsAvailable) 1f else 0.62f)
                .evreLixFocusRing(source, cornerRadius = 14.dp)
                .background(colors.ink.copy(alpha = 0.05f), RoundedCornerShape(14.dp))
                .border(1.dp, colors.line, RoundedCornerShape(14.dp))
                .semantics(mergeDescendants = true) {
                    contentDescription = "Помощник"
                    // Paused is checked before helperEnabled, so a paused helper is announced as
                    // paused even though the switch value still reports helperEnabled.
                    stateDescription =
                        when {
                            paused -> "На паузе"
                            state.helperEnabled -> "Включён"
                            else -> "Выключен"
                        }
                }.toggleable(
                    value = state.helperEnabled,
                    role = Role.Switch,
                    enabled = state.controlsAvailable,
                    interactionSource = source,
                    indication = LocalIndication.current,
                    onValueChange = { onAction(EvreLixUiAction.SetEnabled(it)) },
                ).padding(start = 12.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f takes the free width and pushes the switch to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text("Помощник", fontWeight = FontWeight.SemiBold, style = LocalEvreLixTypography.current.bodySmall)
            Text(
                when {
                    // Keep this in step with stateDescription above; merged semantics mean the
                    // read and shown states must match.
                    paused -> "На паузе"
                    state.helperEnabled -> "Включён"
                    else -> "Выключен"
                },
                color = colors.muted,
                style = LocalEvreLixTypography.current.micro,
            )
        }
        // The track and knob follow only helperEnabled, so while paused the knob stays at the end
        // if the helper is enabled.
        Box(
            modifier =
                Modifier
                    .size(EvreLixDimens.switchWidth, EvreLixDimens.switchHeight)
                    .background(
                        if (state.helperEnabled) colors.switchOn else colors.switchTrack,
                        CircleShape,
                    ).border(1.dp, colors.line, CircleShape)
                    .padding(EvreLixDimens.switchInset),
        ) {
            Box(
                modifier =
                    Modifier
                        .align(if (state.helperEnabled) Alignment.CenterEnd else Alignment.CenterStart)
                        .size(EvreLixDimens.switchKnob)
                        .background(
                            if (state.helperEnabled) colors.switchOnKnob else colors.switchKnob,
                            CircleShape,
                        ),
            )
        }
    }
}
