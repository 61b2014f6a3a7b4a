/*
 * Maps an ingress kind, the screen snapshot and the current phase to an activity classification,
 * and separately tells whether a kind is a screen event.
 */
package dev.evrelix.android.platform

import dev.evrelix.core.AndroidActivity
import dev.evrelix.core.Phase

internal object AndroidEventClassification {
    fun classify(
        kind: AndroidIngressKind,
        screen: AndroidScreenSnapshot?,
        phase: Phase,
    ): AndroidActivity = when (kind) {
        AndroidIngressKind.SCREEN_OFF -> AndroidActivity.RESTING
        // A missing snapshot or a locked screen leaves user presence ambiguous.
        AndroidIngressKind.USER_PRESENT ->
            if (screen == null || screen.locked) AndroidActivity.AMBIGUOUS else AndroidActivity.INTENTIONAL_RETURN

        AndroidIngressKind.SCREEN_ON ->
            if (screen == null) {
                AndroidActivity.AMBIGUOUS
            } else if (screen.locked) {
                // Screen on while still locked counts as an automatic wake, not a user action.
                AndroidActivity.AUTOMATIC_WAKE
            } else if (phase is Phase.RestDone) {
                // An unlocked screen after a finished rest counts as a return.
                AndroidActivity.INTENTIONAL_RETURN
            } else {
                AndroidActivity.WORKING
            }

        // These kinds are always ambiguous, whatever the snapshot or phase.
        AndroidIngressKind.CALL_STATE,
        AndroidIngressKind.REGISTRATION,
        AndroidIngressKind.PERMISSION_LOST,
        -> AndroidActivity.AMBIGUOUS
    }

    fun isScreenEvent(kind: AndroidIngressKind): Boolean = when (kind) {
        AndroidIngressKind.SCREEN_ON,
        AndroidIngressKind.SCREEN_OFF,
        AndroidIngressKind.USER_PRESENT,
        -> true

        else -> false
    }
}
