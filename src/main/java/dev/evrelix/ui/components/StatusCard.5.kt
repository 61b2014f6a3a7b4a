package dev.evrelix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.EvreLixUiAction
import dev.evrelix.ui.EvreLixUiState
import dev.evrelix.ui.Symbol
import dev.evrelix.ui.UiSymbol
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixTypography
import dev.evrelix.ui.theme.StatusCardColors

/**
 * Draws the optional warning row. A null warning still leaves an empty row, so the card reserves
 * at least warningMinHeight either way.
 */
@Composable
private fun StatusWarning(
    warning: String?,
    accent: StatusCardColors,
    contentPadding: Dp,
) {
    // heightIn comes before padding, so the minimum height includes the 14dp top and 8dp bottom
    // padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = EvreLixDimens.warningMinHeight)
            .padding(horizontal = contentPadding)
            .padding(top = 14.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Top alignment keeps the 16dp icon level with the first line when the warning wraps.
        if (warning != null) {
            Symbol(
                symbol = UiSymbol.INFO,
                modifier = Modifier.size(16.dp),
                tint = accent.muted,
            )
            Text(
                text = warning,
                style = LocalEvreLixTypography.current.statusWarning,
                color = accent.muted,
            )
        }
    }
}

@Composable
private fun HelperControls(
    state: EvreLixUiState,
    accent: StatusCardColors,
    compact: Boolean,
    largeFont: Boolean,
    contentPadding: Dp,
    onAction: (EvreLixUiAction) -> Unit,
) {
    // The padding is applied outside the constraints scope, so the content's maxWidth is the width
    // left after contentPadding on both sides.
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
