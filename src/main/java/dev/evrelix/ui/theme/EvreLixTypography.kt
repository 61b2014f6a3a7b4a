package dev.evrelix.ui.theme

import androidx.compose.ui.text.TextStyle

/** Text styles used across the app. */
data class EvreLixTypography(
    // Status
    val timer: TextStyle,
    val statusTitle: TextStyle,
    val statusSub: TextStyle,
    val statusNote: TextStyle,
    val statusWarning: TextStyle,

    // Headings
    val pageTitle: TextStyle,
    val settingsTitle: TextStyle,
    val cardTitle: TextStyle,
    val sectionTitle: TextStyle,

    // Body text
    val bodySmall: TextStyle,
    val bodySmallTight: TextStyle,
    val caption: TextStyle,
    val micro: TextStyle,

    // Labels & tags
    val overline: TextStyle,
    val tag: TextStyle,
    val buttonSmall: TextStyle,

    // Navigation
    val nav: TextStyle,
    val navCompact: TextStyle,

    // Stats
    val statValue: TextStyle,
    val statLabel: TextStyle,

    // Settings row values
    val settingValue: TextStyle,

    // Badges
    val badgeTitle: TextStyle,
    val badgeDescription: TextStyle,

    // Chips
    val chip: TextStyle
)
