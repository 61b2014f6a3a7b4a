package dev.evrelix.core

/**
 * PostNotification keeps its request's effectId; other effects get occurrence-scoped ids, so equal
 * effects within one occurrence share an identity.
 */
internal fun EngineEffect.identity(occurrence: String): String =
    when (this) {
        is EngineEffect.PostNotification -> request.effectId
        is EngineEffect.CancelNotification -> "operation:$occurrence:cancel:${effectId}"
        is EngineEffect.ScheduleDeadline -> "operation:$occurrence:schedule:${token.cycleId}:${token.generation}:${token.kind}"
        is EngineEffect.CancelDeadline -> "operation:$occurrence:cancel-deadline:${token.cycleId}:${token.generation}:${token.kind}"
        is EngineEffect.SetObservationEnabled -> "operation:$occurrence:observe:$enabled"
    }
