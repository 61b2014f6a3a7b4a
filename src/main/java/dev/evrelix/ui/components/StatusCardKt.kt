package dev.evrelix.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.evrelix.ui.theme.EvreLixDimens
import dev.evrelix.ui.theme.LocalEvreLixTypography
import dev.evrelix.ui.theme.StatusCardColors

/**
 * Flat button with no elevation in any state. Its height is at least the primary touch target.
 */
@Composable
private fun InlineActionButton(
    text: String,
    colors: StatusCardColors,
    onClick: () -> Unit,
) {
    // The same source goes to the button and the focus ring, so the ring follows the button's own
    // focus state.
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
    // Out-of-range input is clamped, so values below 0 or above 1 draw an empty or full bar.
    val animatedProgress by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 500, easing = LinearEasing),
        label = "countdown-progress",
    )

    // The 8 dp extra height is taken back by the track's 4 dp vertical padding. The tick Canvas
    // fills this outer box, so it overhangs the track by 4 dp above and below.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .height(EvreLixDimens.meterHeight + 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Clip comes before both backgrounds so the track and the fill share the pill ends.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(percent = 50))
                .background(colors.meterTrack)
                .semantics {
                    this.contentDescription = contentDescription
                    // Screen readers get the clamped target value at once, not the animated one,
                    // so the spoken value never lags the 500 ms tween.
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        current = progress.coerceIn(0f, 1f),
                        range = 0f..1f,
                    )
                },
        ) {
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
                // For example, a 300 px wide meter puts the tick at x = 100 px.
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
