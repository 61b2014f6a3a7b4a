/*
 * Renders the break helper's status card and a larger hero status row in Jetpack Compose from one
 * EvreLixUiState snapshot. StatusCard picks a palette from the status, or the unavailable palette
 * while the host is disconnected. It then either composes the full StatusCardBody or one of
 * several reduced layouts. Both paths get their text, countdown, warning, progress and meter label
 * from small pure helpers that switch on BreakStatus, so a new status must be added to each of
 * those when expressions. The card reports user intents by passing EvreLixUiAction values to
 * onAction, while HeroStatus takes a plain callback. Besides animations, the only state held here
 * is remembered interaction sources and the expanded flag of the unavailable details.
 */
package dev.evrelix.ui.components

import androidx.compose.ui.text.TextStyle
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.evrelix.ui.AccessRequestTarget
import dev.evrelix.ui.AccessRequestUi
import dev.evrelix.ui.BreakStatus
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.Symbol
import dev.evrelix.ui.UiPlatform
import dev.evrelix.ui.UiSymbol
import dev.evrelix.ui.artwork.Mascot
import dev.evrelix.ui.artwork.MascotPose
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.LocalEvreLixTypography
import dev.evrelix.ui.theme.StatusCardColors
import dev.evrelix.ui.title
import kotlin.math.ceil

// Draws the status card; shape, padding and layout follow the compact/tight flags and the font scale.
@Composable
fun StatusCard(
    state: EvreLixUiState,
    compact: Boolean,
    tight: Boolean,
    onAction: (EvreLixUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A font scale of 1.5 or more counts as large, e.g. 1.3 gives false and 1.5 gives true.
    // Combined with compact, it moves the mascot inline in the connected body and selects the
    // first disconnected layout. It also removes the countdown panel's minimum width.
    val fontLarge = LocalDensity.current.fontScale >= 1.5f
    val disconnected = !state.hostConnected
    // While the host is not connected, the palette and the badge pose use UNAVAILABLE whatever
    // status the state reports. The message text still comes from state, and statusInstruction
    // returns its not-connected line before looking at the status.
    val cardStatus = if (disconnected) BreakStatus.UNAVAILABLE else state.status
    val colors = statusAccent(cardStatus)
    // Only the background eases, over 250 ms, when the palette changes. The border and content
    // colors are read straight from colors and switch at once.
    val animatedBackground by animateColorAsState(
        colors.background,
        tween(250),
        label = "status-card-background",
    )
    val cardShape = RoundedCornerShape(
        if (compact) {
            EvreLixDimens.cardRadiusCompact
        } else {
            EvreLixDimens.cardRadius
        },
    )
    // Tight is checked before compact, so a card that is both tight and compact gets
    // cardPaddingTight.
    val padding = when {
        tight -> EvreLixDimens.cardPaddingTight
        compact -> EvreLixDimens.cardPaddingCompact
        else -> EvreLixDimens.cardPadding
    }
    // This is the floor width of the countdown panel in the disconnected rows. Example: a regular
    // card, or any card with a large font, gets 0.dp. A compact tight card gets 108.dp, and a
    // compact card that is not tight gets 116.dp.
    val cardMinWidth = if (!compact || fontLarge) {
        0.dp
    } else if (tight) {
        108.dp
    } else {
        116.dp
    }
    // Only the non-compact card reserves statusMinHeight; the compact card takes only the height
    // its content needs.
    SurfaceCard(
        color = animatedBackground,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 0.dp else EvreLixDimens.statusMinHeight),
        shape = cardShape,
        border = BorderStroke(1.dp, colors.border),
        contentColor = colors.ink,
    ) {
        // While the host is connected the card shows its full body with the helper controls;
        // the layouts below stand in while it is not.
        if (!disconnected) {
            // The connected path always passes collapsed = false and no end padding, so every
            // section of the body is shown. The heading and countdown therefore take the full text
            // width.
            StatusCardBody(
                mascotInline = compact && fontLarge,
                colors = colors,
                compact = compact,
                status = cardStatus,
                tight = tight,
                sidePadding = padding,
                collapsed = false,
                state = state,
                onAction = onAction,
                textEndPadding = 0.dp,
            )
        } else Column(
            modifier = Modifier.padding(padding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The branches are tried in order. A compact card with a large font takes the stacked
            // column even when it is also tight. Only compact cards without a large font reach the
            // two row layouts, and the last column is for non-compact cards.
            when {
                // Large font: the badge, message and help are stacked vertically at full width, so
                // no text has to share a line with the badge.
                compact && fontLarge -> Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    StatusMascotBadge(
                        status = cardStatus,
                        size = EvreLixDimens.statusBadgeSize,
                    )
                    StatusMessageColumn(state, colors, tight)
                    if (disconnected) {
                        ConnectionHelp(
                            state = state,
                            compact = compact,
                            onTryAgain = { onAction(EvreLixUiAction.RetryConnection) },
                            onDownload = { onAction(EvreLixUiAction.DownloadMac) },
                        )
                    }
                }

                // Tight compact card: the badge sits beside a weighted column that takes the
                // remaining width. This layout has no countdown panel.
                compact && tight -> Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    StatusMascotBadge(
                        status = cardStatus,
                        size = EvreLixDimens.statusBadgeSize,
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        StatusMessageColumn(state, colors, tight)
                        if (disconnected) {
                            ConnectionHelp(
                                state = state,
                                compact = compact,
                                onTryAgain = { onAction(EvreLixUiAction.RetryConnection) },
                                onDownload = { onAction(EvreLixUiAction.DownloadMac) },
                            )
                        }
                    }
                }

                // Compact card: the message column takes the leftover width through weight(1f).
                // The countdown panel keeps at least cardMinWidth at the end of the same row, and
                // the connection help is placed in that row as well.
                compact -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    StatusMessageColumn(
                        state = state,
                        colors = colors,
                        tight = tight,
                        modifier = Modifier.weight(1f),
                    )
                    CountdownPanel(
                        state = state,
                        modifier = Modifier.widthIn(min = cardMinWidth),
                        minWidth = cardMinWidth,
                    )
                    if (disconnected) {
                        ConnectionHelp(
                            state = state,
                            compact = compact,
                            onTryAgain = { onAction(EvreLixUiAction.RetryConnection) },
                            onDownload = { onAction(EvreLixUiAction.DownloadMac) },
                        )
                    }
                }

                else -> Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Regular card: the message and countdown share a row with wider spacing, and
                    // the connection help goes below that row at full width.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                    ) {
                        StatusMessageColumn(
                            state = state,
                            colors = colors,
                            tight = tight,
                            modifier = Modifier.weight(1f),
                        )
                        CountdownPanel(
                            state = state,
                            modifier = Modifier.widthIn(min = cardMinWidth),
                            minWidth = cardMinWidth,
                        )
                    }
                    if (disconnected) {
                        ConnectionHelp(
                            state = state,
                            compact = compact,
                            onTryAgain = { onAction(EvreLixUiAction.RetryConnection) },
                            onDownload = { onAction(EvreLixUiAction.DownloadMac) },
                        )
                    }
                }
            }
        }
    }
}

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
    // The Box layers its children. The halo and the floating mascot are placed first at the top
    // end, and the content column composed after them is drawn above them.
    Box(modifier = Modifier.fillMaxWidth()) {
        // Outside inline mode, the mascot floats at the top end of the card. Its end inset and
        // width step down from regular to compact to tight, with tight checked first in both.
        if (!mascotInline) {
            StatusHalo(colors, compact, Modifier.align(Alignment.TopEnd))
            Mascot(
                pose = mascotPose(status),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(
                        top = if (compact) EvreLixDimens.mascotTopCompact else EvreLixDimens.mascotTop,
                        end = if (tight) EvreLixDimens.mascotEndTight else {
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
            // The text block is narrowed so it does not run under the floating mascot. Example: on
            // a 500.dp wide regular card it is 310.dp wide, leaving the end side for the mascot.
            // Compact or inline mode use the full width. Compact cards also use a fixed 22.dp top
            // padding instead of sidePadding.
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
                    Mascot(
                        pose = mascotPose(status),
                        modifier = Modifier
                            .align(Alignment.End)
                            .width(EvreLixDimens.mascotWidthCompact)
                    )
                }
                // The heading shares the text block's width, and textEndPadding lets a caller keep
                // the title clear of something drawn at the end.
                StatusHeading(
                    status = status,
                    compact = compact,
                    tight = tight,
                    color = colors.ink,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = textEndPadding)
                )
                // Collapsed mode hides the sub line, the countdown row and the preparing caption.
                if (!collapsed) {
                    // statusSub returns null for statuses without a sub line, which removes both
                    // the Text and its 6.dp gap.
                    statusSub(state)?.let { sub ->
                        Text(
                            text = sub,
                            color = colors.muted,
                            style = LocalEvreLixTypography.current.statusSub,
                            modifier = Modifier
                                .padding(top = 6.dp, end = textEndPadding)
                        )
                    }
                    // shownCountdown yields state.countdown only for the six statuses that show a
                    // timer. For the others, or when the countdown itself is null, the whole row
                    // is skipped, including the self-rest chip.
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
                                    .semantics { contentDescription = "${status.title()}: $countdown" }
                            ) {
                                // The visible countdown is inside a Box whose own description
                                // replaces what the digits would read, giving screen readers the
                                // status title as context.
                                CountdownText(
                                    value = countdown,
                                    compact = compact,
                                    tight = tight,
                                    color = colors.ink
                                )
                            }
                            // Self rest shows a chip beside the countdown.
                            if (state.status == BreakStatus.SELF_REST) {
                                // Example: restBonusEligible null or true gives pending = true and
                                // the credit style. Only false gives the muted no-credit style.
                                SelfRestChip(
                                    // Only an explicit false counts as not eligible.
                                    pending = state.restBonusEligible != false,
                                    colors = colors
                                )
                            }
                        }
                    }
                    // Preparing shows the secondary countdown as a caption.
                    if (state.status == BreakStatus.PREPARING) {
                        // This caption appears only while preparing and only when
                        // secondaryCountdown is non-null. It sits under the main countdown row,
                        // which PREPARING also shows.
                        state.secondaryCountdown?.let { secondary ->
                            Text(
                                text = secondary,
                                color = colors.muted,
                                style = LocalEvreLixTypography.current.caption
                            )
                        }
                    }
                }
                // The instruction note stays visible even in collapsed mode. statusInstruction
                // never returns null, and the reserved minimum height keeps the card from
                // shrinking when the note is short.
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
                    // The body is only composed for a connected host, so this section appears only
                    // when the state itself reports UNAVAILABLE. A disconnected host uses
                    // StatusCard's other layouts.
                    if (state.status == BreakStatus.UNAVAILABLE) {
                        UnavailableContent(state, colors, onAction)
                    }
                    // shownProgress returns null for statuses without a meter. The tick at one
                    // third is drawn only while WORKING, which is the same fraction that
                    // bonusThresholdMinutes turns into minutes for the working warning.
                    shownProgress(state)?.let { progress ->
                        CountdownMeter(
                            progress = progress,
                            contentDescription = meterLabel(state.status),
                            colors = colors,
                            showThirdTick = state.status == BreakStatus.WORKING
                        )
                    }
                }
            }
            // The warning, divider and helper controls are hidden when collapsed.
            if (!collapsed) {
                // StatusWarning is composed even for a null warning, so its reserved minimum
                // height stays in the layout for every status.
                StatusWarning(statusWarning(state), colors, sidePadding)
                Divider(color = colors.line)
                // largeFont receives the mascotInline flag, so large-font cards stack the helper
                // controls. Compact cards would stack them anyway.
                HelperControls(
                    state = state,
                    accent = colors,
                    compact = compact,
                    largeFont = mascotInline,
                    contentPadding = sidePadding,
                    onAction = onAction
                )
            }
        }
    }
}

// Decorative halo: an outer ring with a second ring inset inside it.
@Composable
private fun StatusHalo(
    colors: StatusCardColors,
    compact: Boolean,
    modifier: Modifier,
) {
    // Each halo dimension has a compact variant, chosen by the same flag.
    val offX = if (compact) EvreLixDimens.haloEndCompact else EvreLixDimens.haloEnd
    val offY = if (compact) EvreLixDimens.haloTopCompact else EvreLixDimens.haloTop
    val size = if (compact) EvreLixDimens.haloSizeCompact else EvreLixDimens.haloSize
    val inset = if (compact) EvreLixDimens.haloInsetCompact else EvreLixDimens.haloInset
    // The modifier order draws two rings. The first border outlines the full size, the padding
    // then shrinks the area by inset on every side, and the second border outlines what remains.
    // Example: a size of 100.dp with an inset of 12.dp gives an inner ring 76.dp across. The
    // offset shifts the drawing without changing the space the Box takes in layout.
    Box(
        modifier
            .offset(offX, offY)
            .size(size)
            .border(1.dp, colors.line, CircleShape)
            .padding(inset)
            .border(1.dp, colors.line, CircleShape),
    )
}

/**
 * Shows the status title, preceded by an info symbol only for UNAVAILABLE. The font size is 17.sp
 * when tight, otherwise 18.sp when compact, otherwise 21.sp. The title is marked as a heading and
 * as a polite live region, so accessibility services can announce it when the status changes.
 */
@Composable
private fun StatusHeading(
    status: BreakStatus,
    compact: Boolean,
    tight: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (status == BreakStatus.UNAVAILABLE) {
            Symbol(UiSymbol.INFO, Modifier.size(20.dp), color)
        }
        Text(
            text = status.title(),
            color = color,
            style = LocalEvreLixTypography.current.statusTitle.copy(fontSize = if (tight) 17.sp else if (compact) 18.sp else 21.sp),
            modifier = Modifier.weight(1f).semantics { heading(); liveRegion = LiveRegionMode.Polite },
        )
    }
}

/**
 * Shows the summary text only when the state has one, then always adds the expandable details and
 * the optional recovery button.
 */
@Composable
private fun UnavailableContent(
    state: EvreLixUiState,
    colors: StatusCardColors,
    onAction: (EvreLixUiAction) -> Unit,
) {
    state.unavailableSummary?.let {
        Text(
            text = it,
            color = colors.ink,
            style = LocalEvreLixTypography.current.bodySmallTight,
            modifier = Modifier.politeStatus(),
        )
    }
    UnavailableDetails(state, colors, onAction)
}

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
    // expanded lives only in composition. It starts collapsed and resets whenever this section
    // leaves composition, for example when the status moves away from UNAVAILABLE.
    var expanded by remember { mutableStateOf(false) }
    // The same interaction source is given to the button and to the focus ring modifier, so the
    // ring follows the button's focus.
    val interaction = remember { MutableInteractionSource() }
    // The expanded card is colored with the app-wide tokens rather than the status palette passed
    // in.
    val tokens = LocalEvreLixColors.current
    TextButton(
        onClick = { expanded = !expanded },
        modifier = Modifier
            .heightIn(min = EvreLixDimens.primaryTarget)
            .evreLixFocusRing(interaction)
            .semantics {
                // The state description tells accessibility services whether the section is open.
                // The visible label switches between showing and hiding the details in step with
                // it.
                stateDescription = if (expanded) "Развёрнуто" else "Свёрнуто"
            },
        interactionSource = interaction
    ) {
        Text(if (expanded) "Скрыть подробности" else "Подробности")
        // The chevron turns 180 degrees when expanded, so one symbol serves both states.
        Symbol(
            symbol = UiSymbol.CHEVRON,
            modifier = Modifier
                .padding(start = 6.dp)
                .size(18.dp)
                .rotate(if (expanded) 180f else 0f),
            color = colors.ink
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
                // This fixed explanation always comes first. The state's own reason and the
                // optional diagnostic text follow it.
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
                // The diagnostic detail is shown only when non-null, in the faint color and micro
                // style, below the reason.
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

    // Example: a non-null recoveryLabel is used as given. A null label with controls available
    // falls back to the built-in continue label. A null label with controls unavailable shows no
    // button. Whatever the label, a click sends Recover.
    val recoveryLabel = state.recoveryLabel
        ?: if (state.controlsAvailable) "Продолжить" else null
    if (recoveryLabel != null) {
        InlineActionButton(recoveryLabel, colors) {
            onAction(EvreLixUiAction.Recover)
        }
    }
}

/**
 * The row keeps warningMinHeight and its padding even when the warning is null. The card's height
 * therefore stays the same as warnings come and go between statuses. When there is a warning, an
 * info symbol comes before the muted text.
 */
@Composable
private fun StatusWarning(
    warning: String?,
    accent: StatusCardColors,
    contentPadding: Dp,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = EvreLixDimens.warningMinHeight)
            .padding(horizontal = contentPadding)
            .padding(top = 14.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (warning != null) {
            Symbol(
                symbol = UiSymbol.INFO,
                modifier = Modifier.size(16.dp),
                color = accent.muted,
            )
            Text(
                text = warning,
                style = LocalEvreLixTypography.current.statusWarning,
                color = accent.muted,
            )
        }
    }
}

/**
 * BoxWithConstraints measures the width left after the side padding. HelperControlsContent reads
 * that width to decide between stacked and side-by-side controls.
 */
@Composable
private fun HelperControls(
    state: EvreLixUiState,
    accent: StatusCardColors,
    compact: Boolean,
    largeFont: Boolean,
    contentPadding: Dp,
    onAction: (EvreLixUiAction) -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = contentPadding,
                end = contentPadding,
                top = if (compact) 14.dp else 16.dp,
                bottom = if (compact) 18.dp else 20.dp,
            ),
    ) {
        // The scope is passed in explicitly so the content function can read maxWidth through
        // with(scope).
        HelperControlsContent(
            state = state,
            accent = accent,
            compact = compact,
            largeFont = largeFont,
            onAction = onAction,
            scope = this,
        )
    }
}

@Composable
private fun HelperControlsContent(
    state: EvreLixUiState,
    accent: StatusCardColors,
    compact: Boolean,
    largeFont: Boolean,
    onAction: (EvreLixUiAction) -> Unit,
    scope: BoxWithConstraintsScope,
) = with(scope) {
    val palette = accent
    // Side by side only when neither flag is set and there is room for both controls.
    val stacked = compact || largeFont || maxWidth < 460.dp
    // Example: with neither flag set, a maxWidth of 480.dp gives a row, while 440.dp stacks the
    // switch above the pause button at full width.
    if (stacked) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            HelperSwitch(state, palette, Modifier.fillMaxWidth(), onAction)
            PauseButton(state, palette, Modifier.fillMaxWidth(), onAction)
        }
    } else {
        // In the row, the switch takes the leftover width and the pause button only as much width
        // as its content needs.
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HelperSwitch(state, palette, Modifier.weight(1f), onAction)
            PauseButton(state, palette, Modifier, onAction)
        }
    }

    // The reason appears here only outside UNAVAILABLE, because in that status UnavailableDetails
    // already shows it. This text is another child of the BoxWithConstraints box, so it starts at
    // the top start over the controls. Its top padding, 118.dp when stacked or 64.dp in a row, is
    // what moves it below them.
    if (!state.controlsAvailable && state.status != BreakStatus.UNAVAILABLE) {
        Text(
            text = state.unavailableReason,
            modifier = Modifier.padding(top = if (stacked) 118.dp else 64.dp),
            color = palette.muted,
            style = LocalEvreLixTypography.current.caption,
        )
    }
}

@Composable
private fun HelperSwitch(
    state: EvreLixUiState,
    colors: StatusCardColors,
    modifier: Modifier,
    onAction: (EvreLixUiAction) -> Unit,
) {
    // Paused wins over helperEnabled in both the spoken state and the visible caption, so a paused
    // helper reads as paused even while the flag is true.
    val paused = state.status == BreakStatus.PAUSED
    val source = remember { MutableInteractionSource() }
    // Modifier order matters here. The focus ring, tint and border surround the whole row.
    // toggleable comes before the inner padding, so the whole pill is the touch target. When
    // controls are unavailable, the row is dimmed to 0.62 alpha and toggling is disabled.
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
                    // The spoken state repeats the caption text. The toggle itself reports
                    // helperEnabled, and a tap sends SetEnabled with the flipped value, e.g.
                    // SetEnabled(false) while the helper is on.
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
        Column(modifier = Modifier.weight(1f)) {
            Text("Помощник", fontWeight = FontWeight.SemiBold, style = LocalEvreLixTypography.current.bodySmall)
            Text(
                when {
                    paused -> "На паузе"
                    state.helperEnabled -> "Включён"
                    else -> "Выключен"
                },
                color = colors.muted,
                style = LocalEvreLixTypography.current.micro,
            )
        }
        // The drawn switch follows only helperEnabled for its track color and knob side, so while
        // paused it shows whatever position that flag holds.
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
            // The knob sits at the end when the helper is on and at the start when it is off, each
            // with its own knob color.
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
    // The hero uses the app-wide tokens instead of a status palette, tinted only by the accent
    // below.
    val colors = LocalEvreLixColors.current
    val liveStatus = state.status != BreakStatus.OFF && state.status != BreakStatus.UNAVAILABLE
    // Example: OFF with a Celebrate pose gives brand, because the non-live check comes first.
    // WORKING with Celebrate gives success, WORKING with Sleep gives break, and WORKING with Wave
    // or no pose gives brand.
    val accent = when {
        !liveStatus -> colors.brand
        recentMascotPose == MascotPose.Celebrate -> colors.success
        recentMascotPose != null && recentMascotPose != MascotPose.Wave -> colors.`break`
        else -> colors.brand
    }
    val summary = breakSummary
    val shape = RoundedCornerShape(EvreLixDimens.heroRadius)
    val interaction = remember { MutableInteractionSource() }
    // The content is built once as a lambda, so either Surface variant below can place the same
    // row.
    val content: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 8.dp)
                .minimumInteractiveComponentSize()
                .semantics(mergeDescendants = true) {
                    // Descendants are merged, so the row is read as one node. It reads the status
                    // title, the instruction sentence, then the summary or a default sentence
                    // about break history.
                    contentDescription = "${state.statusLabel}. ${state.nextEvent}. ${summary ?: "Доступна история перерывов."}"
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
                // The 118.dp circular medallion clips the mascot and outlines it with the accent
                // at 34% alpha. Inside it, a recent pose overrides the status pose.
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
                // The countdown parameter defaults to state.countdown. When it is null,
                // shownCountdown gives state.countdown back only for statuses that show a timer,
                // and otherwise the text falls back to a dash. The single line is ellipsized
                // rather than wrapped.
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
        // A clickable surface with a focus ring is used only when both actionLabel and onAction
        // are given. This Surface overload with onClick is the experimental Material API that the
        // opt-in on HeroStatus covers. With either one missing, the hero is a plain surface.
        actionLabel != null && onAction != null -> Surface(
            onClick = onAction,
            shape = shape,
            color = colors.surface,
            contentColor = colors.textPrimary,
            border = BorderStroke(1.dp, colors.border),
            interactionSource = interaction,
            modifier = modifier
                .fillMaxWidth()
                .evreLixFocusRing(interaction, cornerRadius = EvreLixDimens.heroRadius)
        ) { content() }
        else -> Surface(shape = shape, color = colors.surface, modifier = modifier.fillMaxWidth()) { content() }
    }
}

@Composable
private fun PauseButton(
    state: EvreLixUiState,
    colors: StatusCardColors,
    modifier: Modifier,
    onAction: (EvreLixUiAction) -> Unit
) {
    val paused = state.status == BreakStatus.PAUSED
    val interaction = remember { MutableInteractionSource() }
    // Example: when helperEnabled is false, the button is disabled even if controls are available.
    // It is also disabled for OFF and whenever controls are unavailable.
    val enabled = state.controlsAvailable && state.helperEnabled && state.status != BreakStatus.OFF
    val shape = RoundedCornerShape(EvreLixDimens.pauseButtonRadius)
    // The disabled colors fade the same palette, to 45% for the background and 55% for the ink.
    val colorsButton = ButtonDefaults.buttonColors(
        backgroundColor = colors.buttonBackground,
        contentColor = colors.buttonInk,
        disabledBackgroundColor = colors.buttonBackground.copy(alpha = 0.45f),
        disabledContentColor = colors.buttonInk.copy(alpha = 0.55f)
    )
    // remember keyed on onAction and paused rebuilds the click lambda only when either one
    // changes. While paused, a click sends SetEnabled(true) to resume; otherwise it sends
    // PauseForThirtyMinutes.
    Button(
        onClick = remember(onAction, paused) {
            { onAction(if (paused) EvreLixUiAction.SetEnabled(true) else EvreLixUiAction.PauseForThirtyMinutes) }
        },
        modifier = modifier
            .heightIn(min = EvreLixDimens.primaryTarget)
            .evreLixFocusRing(interaction, cornerRadius = EvreLixDimens.pauseButtonRadius),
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
        // The label never wraps and stays on one line. In the side-by-side row, this text
        // therefore sets the button's width.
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
 * Maps an access request to the action that handles it. Platform default and notification requests
 * have their own actions, while phone state, exact alarm and battery optimization share
 * RequestAccessTarget, which carries the target. The when has no else branch, so a new target will
 * not compile until this getter handles it.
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
 * The three rest-related statuses use the sleeping pose. Every other status, UNAVAILABLE included,
 * uses the alert pose.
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
 * Statuses with a running timer return state.countdown, which can itself be null. OFF,
 * REMINDER_PENDING, WAITING_RETURN and UNAVAILABLE always return null.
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
    // PAUSED gets its sub line only when a countdown exists, so a pause without a timer shows no
    // sub label. The other timed statuses return fixed strings.
    BreakStatus.PAUSED -> state.countdown?.let { "До включения помощника" }
    BreakStatus.WORKING -> "До напоминания"
    BreakStatus.PREPARING -> "На подготовку · 30 секунд"
    BreakStatus.WINDOW_OPEN -> "Время на начало"
    BreakStatus.RESPONSE_REST,
    BreakStatus.SELF_REST -> "Осталось отдыха"
    BreakStatus.OFF,
    BreakStatus.REMINDER_PENDING,
    BreakStatus.WAITING_RETURN,
    BreakStatus.UNAVAILABLE -> null
}

// Helpers that build the status text, warning, progress value and meter label for the status card,
// plus the minute-threshold helpers they use.
private fun statusInstruction(state: EvreLixUiState): String {
    // The host connection is checked before the status, so a disconnected host gets the
    // not-connected line for every status.
    if (!state.hostConnected) return "Учёт ещё не подключён."

    return when (state.status) {
        BreakStatus.OFF ->
            "Включи помощник, чтобы напоминания появлялись автоматически."
        BreakStatus.PAUSED ->
            "Помощник включится автоматически после паузы. Затем начнётся новый рабочий интервал."
        BreakStatus.WORKING ->
            "Помощник напомнит сам — можно отдохнуть и раньше."
        BreakStatus.PREPARING ->
            "Прочитай карточку и приготовься отойти от экрана. Эти 30 секунд входят в окно начала, но не в отдых."
        BreakStatus.REMINDER_PENDING ->
            "Окно начала перерыва откроется после отправки уведомления."
        BreakStatus.WINDOW_OPEN ->
            when (state.platform) {
                UiPlatform.ANDROID -> "Выключи экран телефона, чтобы начался отсчёт отдыха. По окончании придёт уведомление."
                UiPlatform.DESKTOP -> "Отойди от экрана. Отдых начнётся после 10 секунд без ввода — они входят в отдых."
            }
        BreakStatus.RESPONSE_REST ->
            "Отдыхай без экранов. Смотреть на отсчёт и возвращаться в приложение не нужно."
        BreakStatus.WAITING_RETURN ->
            "Новый рабочий интервал начнётся при возвращении. Пока отдыхаешь, новые напоминания не появляются."
        // Only an explicit false selects the no-credit text, which quotes the threshold, e.g. 17
        // for 50 work minutes. Null and true both get the credit text.
        BreakStatus.SELF_REST ->
            if (state.restBonusEligible == false) {
                "Серия сохранится. Счёт не вырастет: отдых начался раньше " +
                    "${thirdMinutes(state)} минут работы."
            } else {
                "Доотдохни до конца — отдых пойдёт в зачёт: +1 к счёту и к серии."
            }
        BreakStatus.UNAVAILABLE ->
            "Сейчас нельзя надёжно учитывать работу и отдых. Текущая серия сохранена."
    }
}

/**
 * A null result still leaves StatusWarning's reserved height in the card.
 */
private fun statusWarning(state: EvreLixUiState): String? = when (state.status) {
    BreakStatus.OFF,
    BreakStatus.PAUSED,
    BreakStatus.REMINDER_PENDING,
    BreakStatus.WAITING_RETURN,
    BreakStatus.UNAVAILABLE -> null
    // The working warning quotes the one-third threshold, so it changes with the active work
    // setting.
    BreakStatus.WORKING -> when (state.platform) {
        UiPlatform.ANDROID ->
            "Отдых засчитается, если отложишь телефон после ${thirdMinutes(state)} минут работы."
        UiPlatform.DESKTOP ->
            "Отдых засчитается, если отойдёшь после ${thirdMinutes(state)} минут работы."
    }
    BreakStatus.PREPARING ->
        "Вернёшься раньше — перерыв не засчитается, серия обнулится. Награды останутся."
    BreakStatus.WINDOW_OPEN -> when (state.platform) {
        UiPlatform.ANDROID ->
            "Ранняя разблокировка — перерыв не засчитан, серия обнулится. Награды останутся."
        UiPlatform.DESKTOP ->
            "Ранний возврат — перерыв не засчитан, серия обнулится. Награды останутся."
    }
    // Before restAttemptStarted, the text warns about returning before half of the rest. After it,
    // the text matches the early-return warning used for WINDOW_OPEN.
    BreakStatus.RESPONSE_REST ->
        if (state.restAttemptStarted) {
            when (state.platform) {
                UiPlatform.ANDROID ->
                    "Ранняя разблокировка — перерыв не засчитан, серия обнулится. Награды останутся."
                UiPlatform.DESKTOP ->
                    "Ранний возврат — перерыв не засчитан, серия обнулится. Награды останутся."
            }
        } else {
            when (state.platform) {
                UiPlatform.ANDROID ->
                    "Если разблокируешь раньше половины отдыха, попытка не засчитается; серия сохранится."
                UiPlatform.DESKTOP ->
                    "Если вернёшься раньше половины отдыха, попытка не засчитается; серия сохранится."
            }
        }
    // An explicit false gives no warning, matching the no-credit instruction. Null or true gets
    // the platform wording.
    BreakStatus.SELF_REST ->
        if (state.restBonusEligible == false) {
            null
        } else {
            when (state.platform) {
                UiPlatform.ANDROID ->
                    "Возьмёшь телефон раньше — зачёта не будет, но серия сохранится."
                UiPlatform.DESKTOP ->
                    "Вернёшься раньше — зачёта не будет, но серия сохранится."
            }
        }
}

/**
 * PAUSED shows a countdown but no meter. The five timed statuses pass countdownProgress through
 * unclamped, and CountdownMeter clamps it.
 */
private fun shownProgress(state: EvreLixUiState): Float? = when (state.status) {
    BreakStatus.OFF,
    BreakStatus.PAUSED,
    BreakStatus.REMINDER_PENDING,
    BreakStatus.WAITING_RETURN,
    BreakStatus.UNAVAILABLE -> null
    BreakStatus.WORKING,
    BreakStatus.PREPARING,
    BreakStatus.WINDOW_OPEN,
    BreakStatus.RESPONSE_REST,
    BreakStatus.SELF_REST -> state.countdownProgress
}

/**
 * Statuses without a meter fall back to the working-time label. Of those, only WORKING ever
 * reaches CountdownMeter, because shownProgress returns null for the rest.
 */
private fun meterLabel(status: BreakStatus): String = when (status) {
    BreakStatus.PREPARING -> "Прошло подготовки"
    BreakStatus.WINDOW_OPEN -> "Прошло времени на начало"
    BreakStatus.RESPONSE_REST,
    BreakStatus.SELF_REST -> "Прошло отдыха"
    BreakStatus.OFF,
    BreakStatus.PAUSED,
    BreakStatus.WORKING,
    BreakStatus.REMINDER_PENDING,
    BreakStatus.WAITING_RETURN,
    BreakStatus.UNAVAILABLE -> "Прошло рабочего времени"
}

/**
 * Takes one third of the work interval, rounded up and never below one. Examples: 50 gives 16.67
 * and then 17, 45 gives 15, 0 gives 0 and is raised to 1, and a negative value such as -5 gives -1
 * and is raised to 1.
 */
fun bonusThresholdMinutes(workMinutes: Int): Int =
    ceil(workMinutes / 3.0).toInt().coerceAtLeast(1)

/**
 * Reads workMinutes from the active settings, so the threshold shown in texts follows the settings
 * currently applied.
 */
fun thirdMinutes(state: EvreLixUiState): Int =
    bonusThresholdMinutes(state.activeSettings.workMinutes)

/**
 * true gives the credit label and false gives the no-credit label; SelfRestChip passes its pending
 * flag here.
 */
fun selfRestChipLabel(credit: Boolean): String = if (credit) "В зачёт · +1" else "Без +1"

/** Low-key indicator of the pending self-rest credit. */
@Composable
private fun SelfRestChip(
    pending: Boolean,
    colors: StatusCardColors,
) {
    // A pending credit uses full ink, a 16% fill of the meter color and a 55% stroke. Otherwise
    // the chip has muted ink, no fill and the plain line color. The symbol is a check for a
    // pending credit and a clock otherwise.
    val ink = if (pending) colors.ink else colors.muted
    val fill = if (pending) colors.meterFill.copy(alpha = 0.16f) else Color.Transparent
    val stroke = if (pending) colors.meterFill.copy(alpha = 0.55f) else colors.line
    Row(
        modifier =
            Modifier
                .heightIn(min = 32.dp)
                .background(fill, CircleShape)
                .border(1.dp, stroke, CircleShape)
                .padding(start = 10.dp, top = 5.dp, end = 13.dp, bottom = 5.dp)
                // The chip is hidden from accessibility services.
                .clearAndSetSemantics {},
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(
            if (pending) UiSymbol.CHECK else UiSymbol.CLOCK,
            Modifier.size(16.dp),
            ink,
        )
        Text(
            selfRestChipLabel(pending),
            color = ink,
            softWrap = false,
            maxLines = 1,
            style = LocalEvreLixTypography.current.caption.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * A flat button with zero elevation in every state. Its shape and its focus ring use the same
 * small radius, and the shared interaction source drives the ring.
 */
@Composable
private fun InlineActionButton(
    text: String,
    colors: StatusCardColors,
    onClick: () -> Unit,
) {
    val focusSource = remember { MutableInteractionSource() }

    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            backgroundColor = colors.buttonBackground,
            contentColor = colors.buttonInk,
        ),
        elevation = ButtonDefaults.elevation(
            defaultElevation = 0.dp,
            pressedElevation = 0.dp,
            disabledElevation = 0.dp,
        ),
        shape = RoundedCornerShape(EvreLixDimens.smallRadius),
        modifier = Modifier
            .heightIn(min = EvreLixDimens.primaryTarget)
            .evreLixFocusRing(focusSource, false, EvreLixDimens.smallRadius),
        interactionSource = focusSource,
    ) {
        Text(
            text = text,
            style = LocalEvreLixTypography.current.buttonSmall,
        )
    }
}

@Composable
private fun CountdownMeter(
    progress: Float,
    contentDescription: String,
    colors: StatusCardColors,
    showThirdTick: Boolean = false,
) {
    // The target is clamped to 0..1, e.g. 1.3 becomes 1 and -0.2 becomes 0. Each new value is
    // approached linearly over 500 ms.
    val animatedProgress by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 500, easing = LinearEasing),
        label = "countdown-progress",
    )

    // The outer box is 8.dp taller than the meter, and the track is inset 4.dp top and bottom. The
    // third tick drawn over the full box therefore sticks out 4.dp above and below the track.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .height(EvreLixDimens.meterHeight + 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(percent = 50))
                .background(colors.meterTrack)
                .semantics {
                    this.contentDescription = contentDescription
                    // Accessibility gets the clamped target rather than the animated value, so it
                    // reports the new progress at once.
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        current = progress.coerceIn(0f, 1f),
                        range = 0f..1f,
                    )
                },
        ) {
            // The fill width follows the animated fraction, and the parent's pill clip rounds the
            // fill's ends.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = animatedProgress)
                    .fillMaxHeight()
                    .background(colors.meterFill),
            )
        }

        // Vertical tick marking one third of the meter, hidden from accessibility.
        if (showThirdTick) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .clearAndSetSemantics { },
            ) {
                // Example: on a 300 px wide meter the tick is drawn at x = 100 px, across the
                // box's full height.
                val x = size.width / 3f
                drawLine(
                    color = colors.ink.copy(alpha = 0.42f),
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 2.dp.toPx(),
                )
            }
        }
    }
}

/** The status mascot at a fixed size, for the layouts without the full body. */
@Composable
private fun StatusMascotBadge(status: BreakStatus, size: Dp) {
    // Uses the same status-to-pose mapping as the body's mascot, at the size the caller gives.
    Mascot(pose = mascotPose(status), modifier = Modifier.size(size))
}

/** Heading and instruction of the current status. */
@Composable
private fun StatusMessageColumn(
    state: EvreLixUiState,
    colors: StatusCardColors,
    tight: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The heading always uses compact sizing, 18.sp or 17.sp when tight, and reads
        // state.status. The colors come from the caller.
        StatusHeading(status = state.status, compact = true, tight = tight, color = colors.ink)
        // The note uses the plain statusNote style, without the size override used in the body.
        Text(statusInstruction(state), color = colors.muted, style = LocalEvreLixTypography.current.statusNote)
    }
}

/** The countdown of the current status, when it has one. */
@Composable
private fun CountdownPanel(state: EvreLixUiState, modifier: Modifier = Modifier, minWidth: Dp = 0.dp) {
    // Each line is left out when its helper returns null. A status with neither leaves an empty
    // column that still keeps minWidth.
    Column(modifier.widthIn(min = minWidth)) {
        statusSub(state)?.let { Text(it, style = LocalEvreLixTypography.current.statusSub) }
        shownCountdown(state)?.let { CountdownText(value = it, compact = true) }
    }
}

/** What to do while the host is not connected: try again, or get the desktop helper. */
@Composable
private fun ConnectionHelp(
    state: EvreLixUiState,
    compact: Boolean,
    onTryAgain: () -> Unit,
    onDownload: () -> Unit,
) {
    // The help always uses the unavailable palette, whatever palette the surrounding card uses.
    val colors = statusAccent(BreakStatus.UNAVAILABLE)
    Column(verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp)) {
        Text(state.unavailableReason, color = colors.muted, style = LocalEvreLixTypography.current.caption)
        InlineActionButton("Повторить", colors, onTryAgain)
        // The download button is offered only on desktop; retrying is offered on every platform.
        if (state.platform == UiPlatform.DESKTOP) InlineActionButton("Скачать для Mac", colors, onDownload)
    }
}

/** The recent pose wins; otherwise the status picks the mascot. */
@Composable
fun MascotIllustration(
    state: EvreLixUiState,
    recentAction: MascotPose?,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    // Example: no recent pose with SELF_REST gives Sleep, while a recent Celebrate pose overrides
    // any status.
    Mascot(pose = recentAction ?: mascotPose(state.status), modifier = modifier)
}

private val EvreLixCountdownStyle: TextStyle
    /**
     * The getter is composable because it reads the typography local. It overrides the timer
     * style's size to a fixed 44.sp with a 46.sp line height.
     */
    @Composable get() = LocalEvreLixTypography.current.timer.copy(fontSize = 44.sp, lineHeight = 46.sp)

/**
 * Used in the hero's merged description as its first phrase.
 */
private val EvreLixUiState.statusLabel: String get() = status.title()

/**
 * Despite the name, this is the status instruction sentence, which makes up the middle of the
 * hero's merged description.
 */
private val EvreLixUiState.nextEvent: String get() = statusInstruction(this)
