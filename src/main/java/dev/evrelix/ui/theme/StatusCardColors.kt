/*
 * Groups the thirteen Compose colors that one status card uses for its text, meter, switch, button
 * and border, and copy() can change single colors.
 */
package dev.evrelix.ui.theme

import androidx.compose.ui.graphics.Color

data class StatusCardColors(
    val background: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val meterTrack: Color,
    val meterFill: Color,
    val switchTrack: Color,
    val switchKnob: Color,
    val switchOn: Color,
    val switchOnKnob: Color,
    val buttonBackground: Color,
    val buttonInk: Color,
    val border: Color
)
