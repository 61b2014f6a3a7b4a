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
