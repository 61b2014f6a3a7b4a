/*
 * Runs launch once until reset, and only while accepting is true. A call refused because accepting
 * is false leaves started false, so a later call can still launch.
 */
package dev.evrelix.android.service

internal class AndroidOwnerLaunchOnce {
    var started = false
        private set

    fun ensure(accepting: Boolean, launch: () -> Unit) {
        if (!started && accepting) {
            started = true
            launch()
        }
    }

    fun reset() {
        started = false
    }
}
