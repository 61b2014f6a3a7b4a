/*
 * Pairs the resulting AppState with the effects that one reduction step emitted.
 */
package dev.evrelix.core

data class Reduction(
    val state: AppState,
    val effects: List<EngineEffect>,
)
