/*
 * Holds one background-and-ink colour pair for each of seven badge kinds.
 */
package dev.evrelix.ui.theme

data class BadgePalette(
    val star: BadgeColors,
    val sun: BadgeColors,
    val flower: BadgeColors,
    val cup: BadgeColors,
    val sprout: BadgeColors,
    val tree: BadgeColors,
    val crown: BadgeColors,
)
