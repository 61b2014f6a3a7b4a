package dev.evrelix.core

import kotlinx.serialization.Serializable

/**
 * Persistierter v0-State. Fehlt ein Feld in den gespeicherten Daten, greift beim
 * Dekodieren der jeweilige Default; nur `schemaVersion` ist Pflicht.
 */
@Serializable
internal data class LegacyDurableV0(
    val schemaVersion: Int,
    val revision: Long = 0L,
    val workMinutes: Int = 30,
    val windowMinutes: Int = 5,
    val restMinutes: Int = 3,
    val total: Long = 0,
    val streak: Long = 0,
    val badges: Set<BadgeId> = emptySet(),
    val enabled: Boolean = true,
)
