package dev.evrelix.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.evrelix.ui.BreakStatus
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.Symbol
import dev.evrelix.ui.UiSymbol
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.StatusCardColors
import dev.evrelix.ui.theme.LocalEvreLixTypography
import dev.evrelix.ui.title

// Decorative halo: an outer ring with a second ring inset inside it.
@Composable
private fun StatusHalo(
    colors: StatusCardColors,
    compact: Boolean,
    modifier: Modifier,
) {
    // All four halo dimensions switch together on `compact`.
    val offX = if (compact) EvreLixDimens.haloEndCompact else EvreLixDimens.haloEnd
    val offY = if (compact) EvreLixDimens.haloTopCompact else EvreLixDimens.haloTop
    val size = if (compact) EvreLixDimens.haloSizeCompact else EvreLixDimens.haloSize
    val inset = if (compact) EvreLixDimens.haloInsetCompact else EvreLixDimens.haloInset
    // Order matters: the first border is drawn at full size, padding then shrinks the area, so the
    // second border forms an inner ring inset by `inset` on every side. Offset shifts the drawing
    // without moving neighbouring layout.
    Box(
        modifier
            .offset(offX, offY)
            .size(size)
            .border(1.dp, colors.line, CircleShape)
            .padding(inset)
            .border(1.dp, colors.line, CircleShape),
    )
}

@Composable
private fun StatusHeading(
    status: BreakStatus,
    compact: Boolean,
    tight: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The info icon appears only for UNAVAILABLE.
        if (status == BreakStatus.UNAVAILABLE) {
            Symbol(UiSymbol.INFO, Modifier.size(20.dp), color)
        }
        // Size precedence is tight 17sp, then compact 18sp, otherwise 21sp. Weight gives the title
        // the width left after the icon. It is a heading with a polite live region, so screen
        // readers announce status changes without interrupting.
        Text(
            text = status.title(),
            color = color,
            style = LocalEvreLixTypography.current.statusTitle.copy(fontSize = if (tight) 17.sp else if (compact) 18.sp else 21.sp),
            modifier = Modifier.weight(1f).semantics { heading(); liveRegion = LiveRegionMode.Polite },
        )
    }
}

@Composable
private fun UnavailableContent(
    state: EvreLixUiState,
    colors: StatusCardColors,
    onAction: (EvreLixUiAction) -> Unit,
) {
    // A null summary skips only this text; the details below still render.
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
