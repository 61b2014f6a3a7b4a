package dev.evrelix.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Ascending: Tight 430, Compact 760, TwoColumn 860dp, a 100dp gap between the last two.
 */
val CompactWidth = 760.dp
val TwoColumnWidth = 860.dp
val TightWidth = 430.dp
