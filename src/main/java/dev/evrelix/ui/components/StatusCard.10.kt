package dev.evrelix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.Symbol
import dev.evrelix.ui.UiSymbol
import dev.evrelix.ui.theme.LocalEvreLixColors
import dev.evrelix.ui.theme.LocalEvreLixTypography
import dev.evrelix.ui.theme.StatusCardColors

/** Low-key indicator of the pending self-rest credit. */
@Composable
private fun SelfRestChip(
    pending: Boolean,
    colors: StatusCardColors,
) {
    val eb = LocalEvreLixColors.current
    // The icon and the label share this colour, so they always switch state together.
    val ink = if (pending) colors.ink else colors.muted
    // When pending, the fill is a faint 16% tint of the meter colour. Otherwise it is transparent
    // and only the outline shows.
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
        // The label never wraps and stays on one line, so the chip keeps its single-row pill
        // shape. Its height is a minimum of 32dp, so larger text can still make it taller.
        Text(
            selfRestChipLabel(pending),
            color = ink,
            softWrap = false,
            maxLines = 1,
            style = LocalEvreLixTypography.current.caption.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
