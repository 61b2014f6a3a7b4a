package dev.evrelix.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.BreakStatus
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.theme.StatusCardColors
import dev.evrelix.ui.theme.localEvreLixTypography

@Composable
private fun HelperSwitch(
    state: EvreLixUiState,
    palette: StatusCardColors,
    modifier: Modifier,
    onAction: (EvreLixUiAction) -> Unit,
) {
    // One interaction source feeds both the row's control surface and the track, so press, hover
    // and focus on the row drive the track's visuals.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    val enabled = state.controlsAvailable
    val checked = state.helperEnabled
    // The description names the action a tap would take, so it flips with the checked state.
    val controlDescription = if (checked) "Disable helper" else "Enable helper"
    val switchDescription = state.helperStatus.spokenLabel("Helper status")
    // The spoken state joins the status label and the chip text.
    val announcedState = "$switchDescription. ${state.helperStatus.chipLabel}"

    Row(
        modifier = modifier
            .height(48.dp)
            .controlSurface(shape = SwitchRailShape, interactionSource = interactionSource)
            .semantics {
                // The row carries the whole accessibility contract: role, checked state, action
                // and status are read once here, and the children clear their own semantics.
                role = Role.Switch
                selected = checked
                contentDescription = controlDescription
                stateDescription = announcedState
                // Disabled is only marked when controls are unavailable; otherwise the switch
                // stays actionable.
                if (!enabled) disabled()
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative contents; the row owns the accessibility contract.
        Box(
            modifier = Modifier
                .weight(1f)
                .clearAndSetSemantics {}
                .padding(start = 14.dp, end = 2.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Keyed on checked, so the label cross-fades over 140 ms on each toggle and not on
            // other state changes.
            AnimatedContent(
                targetState = checked,
                transitionSpec = { fadeIn(tween(140)) togetherWith fadeOut(tween(140)) },
                label = "helper-switch-label",
            ) { isChecked ->
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(
                        text = if (isChecked) "Helper on" else "Helper off",
                        color = when {
                            // Disabled wins over checked, so an unavailable switch never shows the
                            // on colour.
                            !enabled -> palette.disabled
                            isChecked -> palette.preferredText
                            else -> palette.title
                        },
                        style = localEvreLixTypography.current.popupLabel,
                        maxLines = 1,
                    )
                    Text(
                        text = "Tray & shortcuts",
                        color = palette.muted,
                        style = localEvreLixTypography.current.caption,
                        maxLines = 1,
                    )
                }
            }
        }

        // The track is kept out of semantics so it is not announced a second time apart from the
        // row.
        AnimatedTrack(
            checked = checked,
            enabled = enabled,
            pressed = pressed,
            hovered = hovered,
            focused = focused,
            palette = palette,
            modifier = Modifier.clearAndSetSemantics {},
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.helperControlsContent(
    showHelper: Boolean,
    showPause: Boolean,
    state: EvreLixUiState,
    palette: StatusCardColors,
    onAction: (EvreLixUiAction) -> Unit,
) {
    // Side by side only when neither flag is set and there is room for both controls.
    val stacked = showHelper || showPause || maxWidth < 460.dp
    if (stacked) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            HelperSwitch(state, palette, Modifier.fillMaxWidth(), onAction)
            PauseButton(state, palette, Modifier.fillMaxWidth(), onAction)
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HelperSwitch(state, palette, Modifier.weight(1f), onAction)
            // Without a weight, the pause button keeps its own width, and the helper switch takes
            // the rest of the row.
            PauseButton(state, palette, Modifier, onAction)
        }
    }

    // These children share the enclosing Box with the controls, so the top padding pushes the text
    // below them. For example, a single 48dp row with a 64dp offset leaves a 16dp gap. The stacked
    // layout needs the larger offset because two controls sit above.
    if (!state.controlsAvailable && state.status != BreakStatus.UNAVAILABLE) {
        Text(
            text = state.unavailableReason,
            modifier = Modifier.padding(top = if (stacked) 118.dp else 64.dp),
            color = palette.muted,
            style = localEvreLixTypography.current.caption,
        )
    }
}
