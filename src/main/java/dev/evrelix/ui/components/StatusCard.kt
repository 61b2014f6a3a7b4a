package dev.evrelix.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.BreakStatus
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.StatusCardColors

// Draws the status card; shape, padding and layout follow the compact/tight flags and the font scale.
@Composable
fun StatusCard(
    state: EvreLixUiState,
    compact: Boolean,
    tight: Boolean,
    onAction: (EvreLixUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A font scale of 1.5 or more, such as a 150% system text size, switches the compact card to a
    // stacked column.
    val fontLarge = LocalDensity.current.fontScale >= 1.5f
    val disconnected = !state.hostConnected
    // A lost host connection overrides the reported status, so the accent colors and the badge
    // show UNAVAILABLE whatever state.status holds.
    val cardStatus = if (disconnected) BreakStatus.UNAVAILABLE else state.status
    val colors = statusAccent(cardStatus)
    // Only the background fades, over 250 ms. The border and content colors switch at once.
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
    // Tight is checked first, so it wins over compact when both flags are set.
    val padding = when {
        tight -> EvreLixDimens.cardPaddingTight
        compact -> EvreLixDimens.cardPaddingCompact
        else -> EvreLixDimens.cardPadding
    }
    // Non-compact cards and large-font cards get no minimum, so the countdown sizes to its
    // content. In the compact row branch this always resolves to 116.dp, because that branch is
    // reached only when neither tight nor fontLarge holds.
    val cardMinWidth = if (!compact || fontLarge) {
        0.dp
    } else if (tight) {
        108.dp
    } else {
        116.dp
    }
    // Compact cards drop the statusMinHeight floor and take only their content height.
    SurfaceCard(
        containerColor = animatedBackground,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 0.dp else EvreLixDimens.statusMinHeight),
        shape = cardShape,
        border = BorderStroke(1.dp, colors.border),
        contentColor = colors.ink,
    ) {
        Column(
            modifier = Modifier.padding(padding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Branch order matters: large font is checked before tight, so a compact card at 1.5x
            // font stacks vertically even when tight is also set. Neither of the first two
            // branches shows the CountdownPanel.
            when {
                compact && fontLarge -> Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    StatusMascotBadge(
                        status = cardStatus,
                        size = EvreLixDimens.statusBadgeSize,
                    )
                    StatusMessageColumn(state, colors, tight)
                    // Help is shown only while the host is disconnected. It routes its buttons to
                    // RetryConnection and DownloadMac.
                    if (disconnected) {
                        ConnectionHelp(
                            state = state,
                            compact = compact,
                            onTryAgain = { onAction(EvreLixUiAction.RetryConnection) },
                            onDownload = { onAction(EvreLixUiAction.DownloadMac) },
                        )
                    }
                }

                compact && tight -> Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    StatusMascotBadge(
                        status = cardStatus,
                        size = EvreLixDimens.statusBadgeSize,
                    )
                    // The weight gives the message and help the width left after the fixed-size
                    // badge.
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
                    // Here the help sits as a third item in the Row, beside the countdown, rather
                    // than below it.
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
