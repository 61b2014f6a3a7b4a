/*
 * Top-level dp width thresholds; tightWidth, at 430dp, is the smallest.
 */
package dev.evrelix.ui.theme

import androidx.compose.ui.unit.dp

val compactWidth = 760.dp
val twoColumnWidth = 860.dp
val tightWidth = 430.dp
