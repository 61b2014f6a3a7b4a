/*
 * Bundles six complete StatusCardColors sets, one per field, each set independently of the others.
 */
package dev.evrelix.ui.theme

data class StatusCardPalette(
    val working: StatusCardColors,
    val preparing: StatusCardColors,
    val window: StatusCardColors,
    val rest: StatusCardColors,
    val self: StatusCardColors,
    val unavailable: StatusCardColors
)
