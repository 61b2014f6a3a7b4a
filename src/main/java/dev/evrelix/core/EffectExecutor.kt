/*
 * Declares a suspending contract for carrying out an EngineEffect.
 */
package dev.evrelix.core

interface EffectExecutor {
    suspend fun execute(effect: EngineEffect)
}
