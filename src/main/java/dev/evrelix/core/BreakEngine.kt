package dev.evrelix.core

/**
 * The break engine: reduces a state and an input to a [Reduction].
 */
object BreakEngine {

    /**
     * Each call builds a new Run from this state and input.
     */
    fun reduce(state: AppState, input: ReducerInput): Reduction =
        Run(state, input).execute()
}

/** Keeps the last [max] entries of the set, in iteration order. */
internal fun <T> Set<T>.takeLastSet(max: Int): Set<T> {
    if (size <= max) return this
    // Example: {a, b, c} with max 2 keeps {b, c}.
    return toList().takeLast(max).toSet()
}
