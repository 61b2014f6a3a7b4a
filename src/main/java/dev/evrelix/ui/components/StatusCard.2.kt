package dev.evrelix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.evrelix.ui.BreakStatus
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.artwork.Mascot
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixTypography
import dev.evrelix.ui.theme.StatusCardColors
import dev.evrelix.ui.title

// Body of the status card: the mascot, the heading, the countdown and progress rows,
// the instruction note and the warning and helper controls.
@Composable
private fun StatusCardBody(
    mascotInline: Boolean,
    colors: StatusCardColors,
    compact: Boolean,
    status: BreakStatus,
    tight: Boolean,
    sidePadding: Dp,
    collapsed: Boolean,
    state: EvreLixUiState,
    onAction: (EvreLixUiAction) -> Unit,
    textEndPadding: Dp
) {
    // Box stacks children in call order, so the halo and the end-aligned mascot are drawn first
    // and the content column paints over them.
    Box(modifier = Modifier.fillMaxWidth()) {
        if (!mascotInline) {
            // The halo precedes the mascot so the mascot draws on top of it; both share the
            // top-end anchor.
            StatusHalo(colors, compact, Modifier.align(Alignment.TopEnd))
            Mascot(
                pose = mascotPose(status),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(
                        top = if (compact) EvreLixDimens.mascotTopCompact else EvreLixDimens.mascotTop,
                        end = if (tight) EvreLixDimens.mascotEndTight else {
                            // A tight layout takes precedence over compact for the mascot's end
                            // padding, as it does for its width below.
                            if (compact) EvreLixDimens.mascotEndCompact else EvreLixDimens.mascotEnd
                        }
                    )
                    .width(
                        if (tight) EvreLixDimens.mascotWidthTight
                        else if (compact) EvreLixDimens.mascotWidthCompact
                        else EvreLixDimens.mascotWidth
                    )
            )
        }
        // Content column: the text block first, then the helper controls. The text block
        // takes 62% of the width when the mascot sits at the end of a regular layout.
        Column(modifier = Modifier.fillMaxWidth()) {
            // The fraction is applied before the padding, so the padding sits inside it. On a
            // 400dp card the text block is 248dp wide, and the 152dp beside it stays clear for the
            // end-aligned mascot.
            Column(
                modifier = Modifier
                    .fillMaxWidth(if (compact || mascotInline) 1f else 0.62f)
                    .padding(
                        start = sidePadding,
                        top = if (compact) 22.dp else sidePadding,
                        end = sidePadding,
                        bottom = if (compact) 18.dp else 24.dp
                    )
            ) {
                // Inline mascot mode: the mascot sits at the end of the text column,
                // above the heading.
                if (mascotInline) {
                    // The inline mascot always uses the compact width, whatever the tight flag.
                    Mascot(
                        pose = mascotPose(status),
                        modifier = Modifier
                            .align(Alignment.End)
                            .width(EvreLixDimens.mascotWidthCompact)
                    )
                }
                StatusHeading(
                    status = status,
                    compact = compact,
                    tight = tight,
                    ink = colors.ink,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = textEndPadding)
                )
                // Collapsed mode hides the sub line, the countdown row and the preparing caption.
                if (!collapsed) {
                    // A null sub line omits the Text and its 6dp top gap.
                    statusSub(state)?.let { sub ->
                        Text(
                            text = sub,
                            color = colors.muted,
                            style = LocalEvreLixTypography.current.statusSub,
                            modifier = Modifier
                                .padding(top = 6.dp, end = textEndPadding)
                        )
                    }
                    // A null countdown drops the whole row, so the self-rest chip never shows
                    // without a countdown.
                    shownCountdown(state)?.let { countdown ->
                        Row(
                            modifier = Modifier.padding(vertical = if (compact) 10.dp else 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            // Countdown, announced as a "<status>: <time>" phrase.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .semantics { contentDescription = "${title(status)}: $countdown" }
                            ) {
                                // The weighted Box takes the row width left after the chip and the
                                // 14dp gap, so the chip keeps its own size.
                                CountdownText(
                                    text = countdown,
                                    compact = compact,
                                    tight = tight,
                                    ink = colors.ink
                                )
                            }
                            // Self rest shows a chip beside the countdown.
                            if (state.status == BreakStatus.SELF_REST) {
                                SelfRestChip(
                                    // Only an explicit false counts as not eligible.
                                    eligible = state.restBonusEligible != false,
                                    colors = colors
                                )
                            }
                        }
                    }
                    // Preparing shows the secondary countdown as a caption.
                    if (state.status == BreakStatus.PREPARING) {
                        // The caption appears only while preparing and only when a secondary
                        // countdown exists.
                        state.secondaryCountdown?.let { secondary ->
                            Text(
                                text = secondary,
                                color = colors.muted,
                                style = LocalEvreLixTypography.current.caption
                            )
                        }
                    }
                }
                // The instruction note is rendered in every mode, including collapsed. The minimum
                // height keeps its block from shrinking when the note is short or empty.
                Text(
                    text = statusInstruction(state),
                    color = colors.muted,
                    style = LocalEvreLixTypography.current.statusNote.copy(fontSize = if (compact) 14.sp else 14.5.sp),
                    // Minimum height reserved for the instruction note.
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = if (compact) EvreLixDimens.statusNoteMinHeightCompact else EvreLixDimens.statusNoteMinHeight)
                )
                if (!collapsed) {
                    // Unavailable content comes before the meter, so both stack in this order when
                    // a progress value is also present.
                    if (state.status == BreakStatus.UNAVAILABLE) {
                        UnavailableContent(state, colors, onAction)
                    }
                    // A null progress omits the meter entirely.
                    shownProgress(state)?.let { progress ->
                        CountdownMeter(
                            progress = progress,
                            label = meterLabel(state.status),
                            colors = colors,
                            working = state.status == BreakStatus.WORKING
                        )
                    }
                }
            }
            // The warning, divider and helper controls are hidden when collapsed.
            if (!collapsed) {
                StatusWarning(statusWarning(state), colors, sidePadding)
                // The divider separates the warning from the helper controls and disappears with
                // them when collapsed.
                Divider(color = colors.line)
                HelperControls(
                    state = state,
                    colors = colors,
                    compact = compact,
                    mascotInline = mascotInline,
                    sidePadding = sidePadding,
                    onAction = onAction
                )
            }
        }
    }
}
