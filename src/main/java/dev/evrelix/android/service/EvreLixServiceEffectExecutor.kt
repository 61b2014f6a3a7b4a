/*
 * Adapts the service to the EffectExecutor interface by passing each engine effect straight to its
 * execute method.
 */
package dev.evrelix.android.service

import dev.evrelix.core.EffectExecutor
import dev.evrelix.core.EngineEffect

/** Forwards engine effects to the service. */
internal class EvreLixServiceEffectExecutor(
    private val service: EvreLixService,
) : EffectExecutor {
    override suspend fun execute(effect: EngineEffect) {
        service.execute(effect)
    }
}
