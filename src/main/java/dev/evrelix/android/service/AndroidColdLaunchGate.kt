/*
 * Starts the owner on a cold launch only when every precondition holds and promote then returns
 * true.
 */
package dev.evrelix.android.service

internal object AndroidColdLaunchGate {
    inline fun launch(
        admission: StartupAdmission?,
        knownEnabled: Boolean?,
        prerequisites: Boolean,
        accepting: Boolean,
        promote: () -> Boolean,
        startOwner: () -> Unit,
    ): Boolean {
        // A null knownEnabled does not block the launch; only false does.
        if (admission == null || knownEnabled == false || !prerequisites || !accepting) return false
        if (!promote()) return false
        startOwner()
        return true
    }
}
