package dev.evrelix.core

import kotlinx.serialization.Serializable

/** Badge lines. */
@Serializable
enum class BadgeLine { TOTAL, STREAK }
