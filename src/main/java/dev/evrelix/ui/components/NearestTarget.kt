package dev.evrelix.ui.components

import dev.evrelix.ui.BadgeUiId

/** The nearest badge, with its value and ratio. */
internal data class NearestTarget(
    val badge: BadgeUiId,
    val value: Long,
    val ratio: Float,
)
